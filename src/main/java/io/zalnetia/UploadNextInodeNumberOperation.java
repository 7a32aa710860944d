/*
 * Uploads a signed WriterStamp holding the next inode number to every configured zone and reduces
 * the replies to one OK or ERROR callback. execute signs the stamp with the key pair, builds one
 * cloud operation per zone tagged with the retry index, and passes them to restart. executeOn
 * counts the replies under the object's monitor, ignoring any from another attempt or after
 * cancellation.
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
import io.zalnetia.objectStorage.cloudObjects.WriterStamp;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.util.ArrayList;
import java.util.List;

public class UploadNextInodeNumberOperation extends StorageOperation {
	private final long inodeNumber;
	private int expectedCount;

	public UploadNextInodeNumberOperation(DataUnit settings, long inodeNumber, ResultCallback target, OperationContext context,
			CloudProxyManager proxyManager) {
		super(settings, 5, target, context, proxyManager);
		// Rejects a null account or object name and any N other than 1 or 4, all under one
		// message.
		if (settings.getAccountName() == null || settings.getObjectName() == null || (settings.getN() != 1 && settings.getN() != 4)) {
			throw new RuntimeException("UploadNextInodeNumberOperation: a required argument is null");
		}
		this.inodeNumber = inodeNumber;
	}

	@Override
	public ObjectStorageOperationType getOperationType() {
		return ObjectStorageOperationType.UPLOAD_NEXT_INODE_NUMBER;
	}

	@Override
	protected void execute() throws InterruptedException {
		// N minus F replies must be OK, e.g. 3 when N is 4 and F is 1.
		sentCount = settings.getN() - settings.getF();
		expectedCount = settings.getN() - settings.getF();
		WriterStamp m = new WriterStamp(inodeNumber, settings.getObjectNameValue());
		m.sign(settings.getKeyPair());
		BaseStorageConfig[] zonePriorities = settings.getZones();
		List functions = new ArrayList<>(settings.getN());
		for (int i = 0; i < zonePriorities.length; i++) {
			BaseStorageConfig zone = zonePriorities[i];
			LockManager lockManager = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, zone.getId(), zone.getDriverId());
			LockManager secondaryLockManager = null;
			// The zone at the primary zone's index also receives a lock manager for the primary
			// zone.
			if (settings.getPrimaryZone() != null && settings.getPrimaryZone().getIndex() == i) {
				secondaryLockManager = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, settings.getPrimaryZone().getId(), settings.getPrimaryZone().getDriverId());
			}
			functions.add(new UploadNextInodeNumOperation(this, lockManager, secondaryLockManager, i, retryState.getIndex(), m));
		}
		restart(functions);
	}

	@Override
	protected void executeOn(StorageResponse result, int callIndex) throws InterruptedException {
		synchronized (this) {
			if (cancelled || callIndex != retryState.getIndex()) {
				return;
			}
			// successCount counts and indexes every reply, failureCount counts OK ones, and
			// timeoutCount counts failure, no-connection and access-denied ones.
			messages[successCount] = result;
			successCount++;
			if (result.isOk()) {
				failureCount++;
			}
			if (result.isFailure() || result.isNoConnection() || result.isAccessDenied()) {
				timeoutCount++;
			}
			if (expectedCount == failureCount) {
				ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.OK), callbackExecutor);
				markCancelled(true);
				return;
			}
			// Past F timeout-type replies, or once all N have replied short of enough OKs, a retry
			// is tried, and ERROR is reported only if no retry is possible.
			if (timeoutCount > settings.getF() || successCount == settings.getN()) {
				if (!tryRetry()) {
					ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
					markCancelled(false);
				}
				return;
			}
			// Any timeout-type reply below that limit retries at once.
			if (timeoutCount > 0) {
				retryNow();
			}
		}
	}
}
