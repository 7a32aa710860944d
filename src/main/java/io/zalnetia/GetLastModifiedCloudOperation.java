/*
 * Looks up the last-modified time of one cloud's object for a single execution index and returns
 * it on a StorageResponse. createMessage asks the replacement connection first, if there is one,
 * and falls back to the primary only when that answer is NOT_EXIST. getLastModified lists objects
 * using the object name as a prefix and takes the first match's last-modified value; it returns
 * NOT_EXIST when nothing matches. Loss of connection, access errors and other exceptions become
 * NO_CONNECTION, ACCESS_DENIED and FAIL responses, each recorded through recordAnalytics under the
 * "list" label.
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
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.clouds.ObjectDetails;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.time.Duration;

public class GetLastModifiedCloudOperation extends BaseOperation
{
    public GetLastModifiedCloudOperation(StorageOperation o, LockManager primaryConnection, LockManager secondaryConnection, int executionIndex, int attempts)
    {
        super(o, primaryConnection, secondaryConnection, executionIndex, attempts);
    }


    @Override
    public Operation retry(int attempts)
    {
        // Copies the connections and slot index; only the attempt number changes.
        return new GetLastModifiedCloudOperation(context, primaryConnection, secondaryConnection, executionIndex, attempts);
    }

    @Override
    public StorageResponse createMessage(DataUnit settings, AnalyticsReporter reporter)
    {

        // Any answer from the replacement other than NOT_EXIST, failures included, is final.
        if (secondaryConnection != null)
        {
            StorageResponse response = getLastModified(settings, reporter, secondaryConnection);

            if (!response.isNotExist())
                return response;
        }

        return getLastModified(settings, reporter, primaryConnection);

    }

    private StorageResponse getLastModified(DataUnit settings, AnalyticsReporter reporter, LockManager storageCloud)
    {
        long startTime = reporter.now();
        // Fails fast when the global connectivity check reports offline, before any config is
        // read.
        if (!ConnectionMonitor.isConnected())
        {
            Duration duration = reporter.toDuration(startTime);
            recordAnalytics(reporter, storageCloud, "list", settings.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, storageCloud.getCloudStatus(), executionIndex);
        }


        try
        {
            BaseStorageConfig cloudSettings = settings.getCloudConfig(storageCloud.getCloudStatus(), executionIndex);
            // Uses the same container rule as the next-inode download: the metadata folder only
            // when the config is enabled and the data unit is flagged.
            String container = cloudSettings.getEnabled() && settings.isFlagged() ? cloudSettings.getMetadataFolder() : cloudSettings.getName();
            // Here the object name is passed as the prefix, not as the object name as in the
            // download operation.
            ObjectDetails details = storageCloud.getObjectInfo(new CloudClientBuilder(cloudSettings).withContainer(container).withPrefix(settings.getObjectName()));

            Duration duration = reporter.toDuration(startTime);
            // A null result and an empty object list both count as missing, and neither writes an
            // analytics entry.
            if (details != null && details.getObjects().length > 0)
            {
                recordAnalytics(reporter, storageCloud, "list", settings.getObjectName(), 0, duration, "OK", "-");
                // When several objects share the prefix, only the first in the returned array is
                // used; size is logged as 0 because no content is read.
                return new StorageResponse(ResponseType.OK, storageCloud.getCloudStatus(), executionIndex).setTimestamp(details.getObjects()[0].getLastModified());
            }

            return new StorageResponse(ResponseType.NOT_EXIST, storageCloud.getCloudStatus(), executionIndex);

        }
        catch (StorageFaultException e)
        {
            Duration duration = reporter.toDuration(startTime);
            Loggers.systemLogger.error("GET LAST MODIFIED CLOUD OPERATION - NO CONNECTION :: {}", storageCloud.getCloudStatus(), e);
            recordAnalytics(reporter, storageCloud, "list", settings.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");

            return new StorageResponse(ResponseType.NO_CONNECTION,  storageCloud.getCloudStatus(), executionIndex);
        }
        catch (StorageException2 e)
        {
            Duration duration = reporter.toDuration(startTime);
            Loggers.systemLogger.error("GET LAST MODIFIED CLOUD OPERATION - ACCESS DENIED :: {}", storageCloud.getCloudStatus(), e);
            recordAnalytics(reporter, storageCloud, "list", settings.getObjectName(), 0, duration, "FAIL", "ACCESS_DENIED");

            return new StorageResponse(ResponseType.ACCESS_DENIED, storageCloud.getCloudStatus(), executionIndex);
        }
        catch (Exception e)
        {
            Loggers.systemLogger.error("GET LAST MODIFIED CLOUD OPERATION - OTHER EXCEPTION :: {}", storageCloud.getCloudStatus(), e);

            Loggers.systemLogger.error("!!! COULD NOT GET LAST MODIFIED !!!", e);

            Duration duration = reporter.toDuration(startTime);
            Loggers.systemLogger.error("GET LAST MODIFIED CLOUD OPERATION - SERVICE DOWN :: {}", storageCloud.getCloudStatus());
            recordAnalytics(reporter, storageCloud, "list", settings.getObjectName(), 0, duration, "FAIL", "SERVICE_DOWN");


            // Every other exception, cloud-specific ones included, becomes a plain FAIL with
            // reason SERVICE_DOWN; no exception type is mapped here, unlike the download
            // operation.
            return new StorageResponse(ResponseType.FAIL, storageCloud.getCloudStatus(), executionIndex);
        }
    }


}
