/*
 * Coordinates a version-4 metadata download over the configured storage configs and reports one
 * Result through the callback. execute builds a DownloadMetadataV4CloudOperation per config, adds
 * a replacement client for the config at the replacement config's index, and starts them with
 * restart. executeOn counts each response of the current attempt, including SIGNER_PENDING, under
 * a lock. It then reports an outdated version, a pending signer, ERROR or a retry, or, once
 * cloudCount minus faultTolerance responses are in, builds the Result from the newest OK header.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.MetadataSnapshot;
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
import io.zalnetia.objectStorage.cloudObjects.ObjectHeader2;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadMetadataV4Operation extends StorageOperation
{
	/**
	 * Responses needed before the final decision: cloud count minus fault tolerance, e.g. 4 and 1
	 * give 3.
	 */
	private int expectedCount;

	public DownloadMetadataV4Operation(DataUnit dataUnit, ResultCallback callback, OperationContext context, CloudProxyManager proxyManager)
	{
		super(dataUnit, 5, callback, context, proxyManager);
		// A null container or object id, or any mode other than 1 or 4, raises a RuntimeException
		// whose text mentions only null arguments.
		if (dataUnit.getContainerId() == null || dataUnit.getObjectId() == null || (dataUnit.getMode() != 4 && dataUnit.getMode() != 1))
			throw new RuntimeException("DownloadMetadataV4Operation: a required argument is null");
	}

	@Override
	public ObjectStorageOperationType getOperationType()
	{
		return ObjectStorageOperationType.DOWNLOAD_METADATA_V4;
	}

	@Override
	protected void execute()
	{
		sentCount = settings.getCloudCount() - settings.getFaultTolerance();
		expectedCount = settings.getCloudCount() - settings.getFaultTolerance();

		BaseStorageConfig[] configs = settings.getStorageConfigs();
		List<Operation> operations = new ArrayList<>(settings.getCloudCount());
		for (int i = 0; i < configs.length; i++)
		{
			BaseStorageConfig config = configs[i];
			LockManager client = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, config.getId(), config.getDriverId());
			
			LockManager replacementClient = null;
			// Only the config whose position equals the replacement config's index gets a
			// replacement client; the others pass null and read from their own client only.
			if (settings.getReplacementConfig() != null && settings.getReplacementConfig().getIndex()  == i)
				replacementClient = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, settings.getReplacementConfig().getId(), settings.getReplacementConfig().getDriverId());

			operations.add(new DownloadMetadataV4CloudOperation(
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
	
			// successCount counts every accepted response and is also the next free slot in
			// messages; failureCount counts OK responses and timeoutCount counts errors.
			messages[successCount] = message;
			successCount++;
			if (message.isOk())
				failureCount++;
			if (message.isNotExist())
				notExistCount++;
			if (message.isMetaUpgradeRequired())
				upgradeRequiredCount++;
			if (message.isOutdatedSerialization())
				outdatedCount++;
			if (message.isFailure() || message.isNoConnection() || message.isAccessDenied())
				timeoutCount++;
			if (message.isSignerPending())
				signerPendingCount++;
	
			if (outdatedCount > 0)
			{
				ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.OUTDATED_VERSION), callbackExecutor);
				markCancelled(false);
				return;
			}
			// Pending signers are checked before the error threshold and count toward it. With
			// fault tolerance 1, one SIGNER_PENDING plus one error gives 2 > 1 and reports
			// SIGNER_PENDING instead of retrying. A lone pending response with no errors waits for
			// more responses.
			if (signerPendingCount > 0 && signerPendingCount + timeoutCount > settings.getFaultTolerance())
			{
				notifySignerPending();
				return;
			}
			if (timeoutCount > settings.getFaultTolerance())
			{
				if (!tryRetry())
				{
					ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
					markCancelled(false);
				}
				return;
			}
			if (notExistCount >= expectedCount)
			{
				if (!tryRetry())
				{
					ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
					markCancelled(false);
				}
				return;
			}
			// all expected responses are in
			if (expectedCount == successCount)
			{
				// At completion, an OK response wins over a pending signer, which wins over an
				// upgrade request; only when none of these occurred does the operation retry or
				// report ERROR.
				if (failureCount > 0)
				{
					ObjectStorageCodec.runCallback(getOperationType(), target, buildMetadataResult(), callbackExecutor);
					markCancelled(true);
				}
				else if (signerPendingCount > 0)
					notifySignerPending();
				else if (upgradeRequiredCount > 0)
				{
					ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.META_UPGRADE_REQUIRED), callbackExecutor);
					markCancelled(false);
				}
				else if (!tryRetry())
				{
					ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
					markCancelled(false);
				}
			}
		}
	}

	/**
	 * Reports SIGNER_PENDING and ends the operation without attempting a retry.
	 */
	private void notifySignerPending() throws InterruptedException
	{
		ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.SIGNER_PENDING), callbackExecutor);
		markCancelled(false);
	}

	// picks the newest metadata among the successful responses
	private Result buildMetadataResult()
	{
		// Starts from slot 0; a later slot replaces the choice only if it is OK, carries a header
		// and has a strictly greater timestamp, so ties keep the earlier slot.
		ObjectHeader2 metadata = messages[0].getMetadataV4();
		for (int i = 1; i < messages.length; i++)
		{
			if (messages[i] == null || !messages[i].isOk())
				continue;
			if (messages[i].getMetadataV4() == null)
				continue;
			if (metadata == null)
				metadata = messages[i].getMetadataV4();
			if (messages[i].getMetadataV4().getTimestamp() > metadata.getTimestamp())
				metadata = messages[i].getMetadataV4();
		}

		// Recipient ids and public keys are paired by position, so the key list must be at least
		// as long as the id list; a repeated id keeps its last key.
		List<PublicKey> publicKeys = metadata.getPublicKeys();
		List<String> recipientIds = metadata.getRecipients();
		Map<String, PublicKey> publicKeyMap = new HashMap<>();
		for (int i = 0; i < recipientIds.size(); i++)
			publicKeyMap.put(recipientIds.get(i), publicKeys.get(i));

		MetadataSnapshot archiveInfo = new MetadataSnapshot(metadata.getExpiry(), metadata.getTags(), metadata.getKeys(), 
			metadata.getFirstBlobBytes(), metadata.getSecondBlobBytes(), metadata.getNonce(), metadata.getSalt(), metadata.getIndex(), 
			metadata.getThirdBlobBytes(), metadata.getFourthBlobBytes(), metadata.getFifthBlobBytes());
		// The Result combines the chosen header's timestamp and secret key with the
		// recipient-to-key map and the snapshot built from its fields.
		return new Result().setTimestamp(metadata.getTimestamp()).setSecretKey(metadata.getSecretKey()).setPublicKeys(publicKeyMap).setArchiveInfo(archiveInfo);
	}
}
