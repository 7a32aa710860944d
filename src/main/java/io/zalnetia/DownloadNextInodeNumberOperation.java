/*
 * Coordinates a next-inode-number download across every configured cloud and reduces their answers
 * to one callback. execute creates one DownloadNextInodeNumberCloudOperation per storage config
 * and gives the slot named by the replacement config a secondary connection, then hands the list
 * to restart. executeOn runs under the instance lock as each response arrives and updates the
 * counters shared with the base class. It then reports an outdated version, retries, reports zero,
 * reports the highest stamped timestamp, or reports an error.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.ConnectionFactory;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.ObjectStorageCodec;
import io.zalnetia.objectStorage.client.ObjectStorageOperationType;
import io.zalnetia.objectStorage.client.OperationContext;
import io.zalnetia.objectStorage.client.Result;
import io.zalnetia.objectStorage.client.ResultCallback;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.client.Operation;
import io.zalnetia.objectStorage.cloudObjects.WriterStamp;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.util.ArrayList;
import java.util.List;

public class DownloadNextInodeNumberOperation extends StorageOperation
{
	/**
	 * Number of responses needed before a decision: the cloud count minus the fault tolerance,
	 * recomputed on each execute.
	 */
	private int expectedCount;

	public DownloadNextInodeNumberOperation(DataUnit dataUnit, ResultCallback callback, OperationContext context, CloudProxyManager proxyManager)
	{
		super(dataUnit, 5, callback, context, proxyManager);
		// Construction fails unless both the container id and the object id are set and the mode
		// is 4 or 1.
		if (dataUnit.getContainerId() == null || dataUnit.getObjectId() == null || (dataUnit.getMode() != 4 && dataUnit.getMode() != 1))
			throw new RuntimeException("DownloadNextInodeNumberOperation: a required argument is null");
	}

	@Override
	public ObjectStorageOperationType getOperationType()
	{
		return ObjectStorageOperationType.DOWNLOAD_NEXT_INODE_NUMBER;
	}

	@Override
	protected void execute() throws InterruptedException
	{
		// With 4 clouds and fault tolerance 1, both counts become 3, so three responses decide the
		// outcome.
		sentCount = settings.getCloudCount() - settings.getFaultTolerance();
		expectedCount = settings.getCloudCount() - settings.getFaultTolerance();

		BaseStorageConfig[] configs = settings.getStorageConfigs();
		List<Operation> operations = new ArrayList<>(settings.getCloudCount());
		for (int i = 0; i < configs.length; i++)
		{
			BaseStorageConfig config = configs[i];
			LockManager client = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, config.getId(), config.getDriverId());
			
			LockManager replacementClient = null;
			// Only the slot whose index matches the replacement config gets a secondary
			// connection, which its cloud operation asks first.
			if (settings.getReplacementConfig() != null && settings.getReplacementConfig().getIndex()  == i)
				replacementClient = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, settings.getReplacementConfig().getId(), settings.getReplacementConfig().getDriverId());

			// Each cloud operation carries its slot index and the current attempt number, which
			// executeOn compares against retryState.
			operations.add(new DownloadNextInodeNumberCloudOperation(
				this, client, replacementClient, i, retryState.getAttempt() 
			));
		}

		restart(operations);
	}

	@Override
	protected void executeOn(StorageResponse message, int attempt) throws InterruptedException
	{
		synchronized (this)
		{
			// responses from an earlier attempt are ignored
			if (cancelled)
				return;
			if (attempt != retryState.getAttempt())
				return;
	
			// Responses are stored in arrival order, not by cloud index.
			messages[successCount] = message;
			successCount++;
			// failureCount is raised for OK responses, and the completion check below builds a
			// result only when it is above zero.
			if (message.isOk())
				failureCount++;
			if (message.isNotExist())
				notExistCount++;
			if (message.isOutdatedSerialization())
				outdatedCount++;
			if (message.isFailure() || message.isNoConnection() || message.isAccessDenied())
				timeoutCount++;
	
			// Checked before the retry rules, so a single outdated response ends the operation
			// with OUTDATED_VERSION even if other clouds failed.
			if (outdatedCount > 0)
			{
				ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.OUTDATED_VERSION), callbackExecutor);
				markCancelled(false);
				return;
			}
			// With fault tolerance 1, the second failed, unreachable or denied response triggers a
			// retry, or ERROR once no retry is left.
			if (timeoutCount > settings.getFaultTolerance())
			{
				if (!tryRetry())
				{
					ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
					markCancelled(false);
				}
				return;
			}
			// nothing stored yet: report zero
			if (notExistCount >= expectedCount)
			{
				// true is passed to markCancelled on the result paths, and false on the error
				// paths.
				ObjectStorageCodec.runCallback(getOperationType(), target, buildEmptyInodeResult(), callbackExecutor);
				markCancelled(true);
				return;
			}
			// Once expectedCount responses have arrived without an earlier exit, a counted OK
			// response yields the result; otherwise the operation is retried, or reports ERROR if
			// no retry is left.
			if (expectedCount == successCount)
			{
				if (failureCount > 0)
				{
					ObjectStorageCodec.runCallback(getOperationType(), target, buildNextInodeResult(), callbackExecutor);
					markCancelled(true);
				}
				else if (!tryRetry())
				{
					ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
					markCancelled(false);
				}
			}
		}
	}

	private Result buildEmptyInodeResult()
	{
		return new Result().setLockTime(0L);
	}

	// picks the highest value among the successful responses
	private Result buildNextInodeResult()
	{
		// Starts from the first stored response's stamp and switches to any later OK stamp with a
		// larger timestamp; timestamps 5, 9 and 7 give 9.
		WriterStamp metadata = messages[0].getMetadataV5();
		for (int i = 1; i < messages.length; i++)
		{
			if (messages[i] == null || !messages[i].isOk())
				continue;
			if (messages[i].getMetadataV5() == null)
				continue;
			if (metadata == null)
				metadata = messages[i].getMetadataV5();
			if (messages[i].getMetadataV5().getTimestamp() > metadata.getTimestamp())
				metadata = messages[i].getMetadataV5();
		}
		// The chosen stamp's timestamp is returned through setLockTime.
		return new Result().setLockTime(metadata.getTimestamp());
	}
}
