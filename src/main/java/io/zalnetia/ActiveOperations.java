package io.zalnetia;

import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BooleanSupplier;

/**
 * Keeps one running task per object name. A newer task for the same name cancels the older one; a task that is
 * outdated when it comes (a later version of its block, whose task comes or came under the name) is refused.
 */
public class ActiveOperations
{
    private final ConcurrentMap<String, AbortableTask> operations = new ConcurrentHashMap<>();

    public void run(String objectName, AbortableTask task, BooleanSupplier outdated) throws StorageCloudException, StorageException2, StorageFaultException
    {
        AbortableTask original;
        synchronized ( this )
        {
            if ( outdated.getAsBoolean() )
            {
                throw new CancelledException();
            }
            original = operations.put(objectName, task);
        }
        try
        {
            if ( original != null )
            {
                // The old task is cancelled only after the new one is registered, so the name
                // always maps to a current task.
                original.cancel();
            }
            task.run();
            // A task that finishes normally but was cancelled in the meantime still ends in
            // CancelledException.
            if ( task.isCancelled() )
            {
                throw new CancelledException();
            }
        }
        catch ( CancelledException e )
        {
            throw e;
        }        
        catch ( Throwable e )
        {
            // A failure from a cancelled task is reported as cancellation, with the real error
            // kept as suppressed.
            if ( task.isCancelled() )
            {
                CancelledException exception = new CancelledException();
                exception.addSuppressed(e);
                throw exception;
            }
            throw e;
        }
        finally
        {
            // The two-argument remove clears the entry only if it still maps to this task, so a
            // newer task's registration survives.
            operations.remove(objectName, task);
        }
    }
}
