/*
 * Collects the last-modified time of an object from each configured cloud and delivers the times
 * as one array indexed by cloud slot. execute starts one GetLastModifiedCloudOperation per storage
 * config and gives the slot named by the replacement config a secondary connection, then passes
 * the list to restart. executeOn is synchronized on the instance and counts each response of the
 * current attempt. Depending on the counts it retries, reports ERROR, or, once enough responses
 * arrive, builds the per-cloud array.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.client.ConnectionFactory;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.ObjectStorageOperationType;
import io.zalnetia.objectStorage.client.OperationContext;
import io.zalnetia.objectStorage.client.Result;
import io.zalnetia.objectStorage.client.ResultCallback;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.ObjectStorageCodec;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.client.Operation;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetLastModifiedOperation extends StorageOperation
{
	/**
	 * Responses required before deciding: the cloud count minus the fault tolerance.
	 */
	private int expectedCount;

	public GetLastModifiedOperation(DataUnit dataUnit, ResultCallback callback, OperationContext context, CloudProxyManager proxyManager)
	{
		super(dataUnit, 5, callback, context, proxyManager);
	}

	@Override
	public ObjectStorageOperationType getOperationType()
	{
		return ObjectStorageOperationType.GET_LAST_MODIFIED;
	}

	@Override
	protected void execute() throws InterruptedException
	{
		// For 5 clouds with fault tolerance 2, both counts are 3.
		sentCount = settings.getCloudCount() - settings.getFaultTolerance();
		expectedCount = settings.getCloudCount() - settings.getFaultTolerance();

		BaseStorageConfig[] configs = settings.getStorageConfigs();
		List<Operation> operations = new ArrayList<>(settings.getCloudCount());
		for (int i = 0; i < configs.length; i++)
		{
			BaseStorageConfig config = configs[i];
			LockManager client = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, config.getId(), config.getDriverId());

			LockManager replacementClient = null;
			if (settings.getReplacementConfig() != null && settings.getReplacementConfig().getIndex()  == i)
				replacementClient = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, settings.getReplacementConfig().getId(), settings.getReplacementConfig().getDriverId());

			operations.add(new GetLastModifiedCloudOperation(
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
	
			// Stored in arrival order; buildLastModifiedResult later maps each response back to
			// its cloud slot.
			messages[successCount] = message;
			successCount++;
			// failureCount is raised for OK responses, and the completion check below builds the
			// array only when it is above zero.
			if (message.isOk())
				failureCount++;
			if (message.isNotExist())
				notExistCount++;
			if (message.isFailure() || message.isNoConnection() || message.isAccessDenied())
				timeoutCount++;
	
			if (timeoutCount > settings.getFaultTolerance())
			{
				if (!tryRetry())
				{
					ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
					markCancelled(false);
				}
				return;
			}
			// A quorum of missing objects is not an answer here, unlike in the next-inode
			// operation: it triggers a retry, or ERROR once retries run out.
			if (notExistCount >= expectedCount)
			{
				if (!tryRetry()) 
				{
					ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
					markCancelled(false);
				}
				return;
			}
			if (expectedCount == successCount)
			{
				// All expected responses arrived but none counted as OK, so the attempt is retried
				// before ERROR is reported.
				if (failureCount == 0) 
				{
					if (!tryRetry())
					{
						ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
						markCancelled(false);
					}
				}
				else
				{
					ObjectStorageCodec.runCallback(getOperationType(), target, buildLastModifiedResult(), callbackExecutor);
					markCancelled(true);
				}
			}
		}
	}

	// one value per cloud, -1 where no successful response was received
	private Result buildLastModifiedResult()
	{
		// Sized by storage configs, not by responses: with 3 configs and OK answers from slots 0
		// and 2, the array is [t0, -1, t2].
		long[] fragments = new long[settings.getStorageConfigs().length];
		Arrays.fill(fragments, -1L);
		for (StorageResponse message : messages)
		{
			if (message == null || !message.isOk())
				continue;
			// findStorageConfig matches the response's object key and status code to a config, and
			// that config's index picks the array slot. Responses that match no config are
			// dropped.
			BaseStorageConfig config = settings.findStorageConfig(message.getObjectKey(), message.getStatusCode());
			if (config != null)
				fragments[config.getIndex()] = message.getTimestamp();
		}
		return new Result(Result.Type.OK).setFragmentIds(fragments);
	}
}
