/*
 * Reads one cloud's next-inode-number object for a single execution index, checks it, and turns
 * the outcome into a StorageResponse for the parent operation. createMessage asks the replacement
 * connection first when one was supplied, and goes to the primary only if that attempt reports
 * NOT_EXIST. downloadNextInodeNumber fetches the bytes and parses them into a WriterStamp. It
 * rejects stamps that cannot be parsed, are too new or fail verification, and attaches an accepted
 * stamp to an OK response. Outcomes other than a missing object are recorded through
 * recordAnalytics under the "download-next-inode-num" label, and exceptions become response types
 * instead of being thrown.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.AnalyticsReporter;
import io.zalnetia.objectStorage.client.BaseOperation;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.Operation;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.messages.ResponseType;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.cloudObjects.WriterStamp;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.time.Duration;

public class DownloadNextInodeNumberCloudOperation extends BaseOperation
{
    public DownloadNextInodeNumberCloudOperation(StorageOperation o, LockManager primaryConnection, LockManager secondaryConnection, int executionIndex, int attempts)
    {
        super(o, primaryConnection, secondaryConnection, executionIndex, attempts);
    }


    @Override
    public Operation retry(int attempts)
    {
        // Builds a copy with the same connections and slot index; only the attempt number changes.
        return new DownloadNextInodeNumberCloudOperation(context, primaryConnection, secondaryConnection, executionIndex, attempts);
    }

    @Override
    public StorageResponse createMessage(DataUnit settings, AnalyticsReporter reporter)
    {

        // The parent sets a replacement connection only for the slot named by its replacement
        // config. Any answer from it other than NOT_EXIST, failures included, is returned as is.
        if (secondaryConnection != null)
        {
            StorageResponse response = downloadNextInodeNumber(settings, reporter, secondaryConnection);

            if (!response.isNotExist())
                return response;
        }

        // Reached when there is no replacement connection, or when the replacement does not hold
        // the object.
        return downloadNextInodeNumber(settings, reporter, primaryConnection);

    }

    /**
     * Performs one read against storageCloud. Exceptions raised by the read are caught and
     * converted to response types, and NOT_EXIST comes back only when getData yields null.
     */
    public StorageResponse downloadNextInodeNumber(DataUnit settings, AnalyticsReporter reporter, LockManager storageCloud)
    {
        long startTime = reporter.now();
        // The global connectivity check short-circuits before any config lookup, so the recorded
        // size is 0 and the duration covers only the check.
        if (!ConnectionMonitor.isConnected())
        {
            Duration duration = reporter.toDuration(startTime);
            recordAnalytics(reporter, storageCloud, "download-next-inode-num", settings.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, storageCloud.getCloudStatus(), executionIndex);
        }

        try
        {
            // Settings are looked up from this connection's cloud status together with the slot
            // index, so the same method serves both primary and replacement connections.
            BaseStorageConfig cloudSettings = settings.getCloudConfig(storageCloud.getCloudStatus(), executionIndex);
            // getMetadataFolder is used as the container only when the cloud config is enabled and the
            // data unit is flagged. In every other case getName is used.
            String container = cloudSettings.getEnabled() && settings.isFlagged() ? cloudSettings.getMetadataFolder() : cloudSettings.getName();
            // Caching is enabled on the request; a null byte array means the object is absent and
            // leads to NOT_EXIST further down.
            byte[] result = storageCloud.getData(new CloudClientBuilder(cloudSettings).withContainer(container).withObjectName(settings.getObjectName()).withCacheEnabled(true));
            Duration duration = reporter.toDuration(startTime);

            if (result != null)
            {
                // A null from fromBytes is reported as FAIL with the INVALID_SIGNATURE reason, the
                // same outcome as a failed verification.
                WriterStamp cloudObject = WriterStamp.fromBytes(result);
                if (cloudObject == null)
                {
                    recordAnalytics(reporter, storageCloud, "download-next-inode-num", settings.getObjectName(), result.length, duration, "FAIL", "INVALID_SIGNATURE");
                    return new StorageResponse(ResponseType.FAIL, storageCloud.getCloudStatus(), executionIndex);
                }
                else if (cloudObject.isTooNew())
                {
                    // A stamp written in a newer serialization is reported as
                    // OUTDATED_SERIALIZATION. The parent treats this as final for the whole
                    // operation: one such response ends it with OUTDATED_VERSION.
                    recordAnalytics(reporter, storageCloud, "download-next-inode-num", settings.getObjectName(), result.length, duration, "FAIL", "OUTDATED_SERIALIZATION");
                    return new StorageResponse(ResponseType.OUTDATED_SERIALIZATION, storageCloud.getCloudStatus(), executionIndex);
                }

                // The stamp must verify against the data unit's public keys before it is accepted;
                // otherwise the response is FAIL.
                if (!cloudObject.verify(settings.getPublicKeys()))
                {
                    System.out.println("======= SIGNATURE FAIL ========");
                    recordAnalytics(reporter, storageCloud, "download-next-inode-num", settings.getObjectName(), result.length, duration, "FAIL", "INVALID_SIGNATURE");
                    return new StorageResponse(ResponseType.FAIL, storageCloud.getCloudStatus(), executionIndex);
                }

                recordAnalytics(reporter, storageCloud, "download-next-inode-num", settings.getObjectName(), result.length, duration, "OK", "-");
                // The accepted stamp travels on the response through setMetadataV5, where the
                // parent later reads its timestamp.
                return new StorageResponse(ResponseType.OK, storageCloud.getCloudStatus(), executionIndex).setMetadataV5(cloudObject);
            }

            // No analytics entry is written for a missing object.
            return new StorageResponse(ResponseType.NOT_EXIST, storageCloud.getCloudStatus(), executionIndex);

        }
        catch (StorageException2 e)
        {
            Duration duration = reporter.toDuration(startTime);

            Loggers.systemLogger.error("DOWNLOAD NEXT-INODE-NUMBER CLOUD OPERATION - ACCESS DENIED :: {}", storageCloud.getCloudStatus(), e);
            recordAnalytics(reporter, storageCloud, "download-next-inode-num", settings.getObjectName(), 0, duration, "FAIL", "ACCESS_DENIED");

            return new StorageResponse(ResponseType.ACCESS_DENIED, storageCloud.getCloudStatus(), executionIndex);
        }
        catch (StorageFaultException e)
        {
            Duration duration = reporter.toDuration(startTime);

            Loggers.systemLogger.error("DOWNLOAD NEXT-INODE-NUMBER CLOUD OPERATION - NO CONNECTION :: {}", storageCloud.getCloudStatus(), e);
            recordAnalytics(reporter, storageCloud, "download-next-inode-num", settings.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");

            return new StorageResponse(ResponseType.NO_CONNECTION, storageCloud.getCloudStatus(), executionIndex);
        }
        catch (Exception e)
        {
            Duration duration = reporter.toDuration(startTime);

            Loggers.systemLogger.error("DOWNLOAD NEXT-INODE-NUMBER CLOUD OPERATION - SERVICE DOWN :: {}", storageCloud.getCloudStatus(), e);
            // A StorageCloudException reports its own exception type name and is mapped to a
            // response type by fromCloudExceptionType; any other exception becomes FAIL with
            // reason SERVICE_DOWN.
            recordAnalytics(reporter, storageCloud, "download-next-inode-num", settings.getObjectName(), 0, duration, "FAIL", e instanceof StorageCloudException ? ((StorageCloudException) e).getExceptionType().name() : "SERVICE_DOWN");
            return new StorageResponse(e instanceof StorageCloudException ? ResponseType.fromCloudExceptionType(((StorageCloudException) e).getExceptionType()) : ResponseType.FAIL, storageCloud.getCloudStatus(), executionIndex);

        }
    }


}
