package io.zalnetia;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.dratania.rocksdb.api.RocksDBException;
import org.dratania.rocksdb.api.WriteBatch;

/**
 * Collects operations in one WriteBatch, which commit writes in a single call. Callbacks run only
 * after a write succeeds.
 */
public class BatchWriter {

    public interface BatchOperation {
        void apply(WriteBatch batch) throws RocksDBException;
    }

    private final io.zalnetia.RocksDatabase store;
    private final AtomicReference<WriteBatch> batch;
    private final List<Runnable> callbacks;

    BatchWriter(final RocksDatabase store) {
        this.store = Objects.requireNonNull(store);
        this.batch = new AtomicReference<>(store.createWriteBatch());
        this.callbacks = new CopyOnWriteArrayList<>();
    }

    /**
     * On failure the current batch is closed and the error is rethrown unchecked.
     */
    public BatchWriter apply(final BatchOperation operation) {
        try {
            operation.apply(batch.get());
            return this;
        } catch (RocksDBException e) {
            batch.get().close();
            throw new RuntimeException(e);
        }
    }

    public BatchWriter add(final BatchOperation operation) {
        return apply(operation);
    }

    /**
     * Queues a store write; like every write of the batch it becomes visible at commit.
     */
    public BatchWriter onCommit(final BatchOperation operation) {
        return apply(operation);
    }

    /**
     * Registers a callback to run after each successful commit. This method is
     * threadsafe.
     *
     * @param callback callback to run, or null to ignore
     */
    public void onCommit(final Runnable callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void commit() {
        commit(false);
    }

    /**
     * With renew set, a fresh batch replaces the closed one, even if the write failed. Without it,
     * the batch stays closed and the writer cannot be reused.
     */
    public void commit(final boolean renew) {
        WriteBatch writeBatch = batch.get();
        try {
            try {
                store.write(writeBatch);
            } catch (RocksDBException e) {
                throw new RuntimeException(e);
            } finally {
                writeBatch.close();
                if (renew) {
                    batch.set(store.createWriteBatch());
                }
            }
        } catch (final Throwable t) {
            writeBatch.close();
            throw t;
        }
        // Exceptions in the commit callbacks will happen after the write has already succeeded
        // So they will be rethrown as a new exception
        RuntimeException callbackFailure = null;
        // Every callback runs, even after an earlier one throws. The first failure is wrapped and
        // later ones are added as suppressed. Because the list is copy-on-write, onCommit can add
        // callbacks safely during this loop.
        for (final Runnable callback : callbacks) {
            try {
                callback.run();
            } catch (final Throwable t) {
                if (callbackFailure == null) {
                    callbackFailure = new RuntimeException(t);
                } else {
                    callbackFailure.addSuppressed(t);
                }
            }
        }
        if (callbackFailure != null) {
            throw callbackFailure;
        }
    }

    public int pendingCount() {
        // Returns the number of operations queued in the current batch.
        return batch.get().count();
    }
}
