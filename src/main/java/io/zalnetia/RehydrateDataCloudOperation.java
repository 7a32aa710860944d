/*
 * Calls exists on one cloud's object for a single execution index, with a restore period of 7
 * days, and returns the boolean as the cached flag of an OK response. createMessage prefers the
 * replacement connection and falls back to the primary only when the replacement answers
 * NOT_EXIST. rehydrateData reads the object name from the data unit and always takes the container
 * from the config's name. Failures are mapped to FAIL, ACCESS_DENIED or NO_CONNECTION and recorded
 * through recordAnalytics under the "rehydrate" label.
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
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.time.Duration;

public class RehydrateDataCloudOperation extends BaseOperation
{
    public RehydrateDataCloudOperation(StorageOperation o, LockManager primaryConnection, LockManager secondaryConnection, int executionIndex, int attempts)
    {
        super(o, primaryConnection, secondaryConnection, executionIndex, attempts);
    }


    @Override
    public Operation retry(int attempts)
    {
        // Only the attempt number differs in the retried copy.
        return new RehydrateDataCloudOperation(context, primaryConnection, secondaryConnection, executionIndex, attempts);
    }

    @Override
    public StorageResponse createMessage(DataUnit settings, AnalyticsReporter reporter)
    {
        // The replacement connection is asked first, and any answer but NOT_EXIST is returned.
        if (secondaryConnection != null)
        {
            StorageResponse response = rehydrateData(settings, reporter, secondaryConnection);

            if (!response.isNotExist())
                return response;
        }

        return rehydrateData(settings, reporter, primaryConnection);

    }

    private StorageResponse rehydrateData(DataUnit settings, AnalyticsReporter reporter, LockManager storageCloud)
    {
        long startTime = reporter.now();
        // This offline exit and every catch below record Duration.ZERO rather than the elapsed
        // time.
        if (!ConnectionMonitor.isConnected())
        {
            recordAnalytics(reporter, storageCloud, "rehydrate", settings.getObjectName(), 0, Duration.ZERO, "FAIL","NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, storageCloud.getCloudStatus(), executionIndex);
        }

        try
        {
            // Settings come from this connection's cloud status and the slot index.
            BaseStorageConfig cloudSettings = settings.getCloudConfig(storageCloud.getCloudStatus(), executionIndex);

            // The request has the same shape as the rehydration status query: container from
            // getName, the settings object name, restoreDays 7.
            boolean isCached = storageCloud.exists(new CloudClientBuilder(cloudSettings).withContainer(cloudSettings.getName()).withObjectName(settings.getObjectName()).withRestoreDays(7));
            // Only the success path records the real elapsed time.
            Duration duration = reporter.toDuration(startTime);
            recordAnalytics(reporter, storageCloud, "rehydrate", settings.getObjectName(), 0, duration, "OK","-");
            // OK is returned whether exists reported true or false; the boolean travels as the
            // cached flag.
            return new StorageResponse(ResponseType.OK, storageCloud.getCloudStatus(), executionIndex).setCached(isCached);

        }
        catch (StorageCloudException e)
        {
            // StorageCloudException is caught first and becomes FAIL with reason "-", so it never
            // reaches the generic handler's OTHER_EXCEPTION reason.
            Loggers.systemLogger.error("REHYDRATE DATA CLOUD OPERATION :: {}", storageCloud.getCloudStatus(), e);
            recordAnalytics(reporter, storageCloud, "rehydrate", settings.getObjectName(), 0, Duration.ZERO, "FAIL","-");
            return new StorageResponse(ResponseType.FAIL, storageCloud.getCloudStatus(), executionIndex);
        }
        catch (StorageException2 e)
        {
            Loggers.systemLogger.error("REHYDRATE DATA CLOUD OPERATION - ACCESS DENIED :: {}", storageCloud.getCloudStatus(), e);
            recordAnalytics(reporter, storageCloud, "rehydrate", settings.getObjectName(), 0, Duration.ZERO, "FAIL","ACCESS_DENIED");

            // Access errors are reported as ACCESS_DENIED, not as FAIL.
            return new StorageResponse(ResponseType.ACCESS_DENIED, storageCloud.getCloudStatus(), executionIndex);
        }
        catch (StorageFaultException e)
        {
            Loggers.systemLogger.error("REHYDRATE DATA CLOUD OPERATION - NO CONNECTION :: {}", storageCloud.getCloudStatus(), e);
            recordAnalytics(reporter, storageCloud, "rehydrate", settings.getObjectName(), 0, Duration.ZERO, "FAIL","NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, storageCloud.getCloudStatus(), executionIndex);
        }
        catch (Exception e)
        {
            // Any other exception becomes FAIL with reason OTHER_EXCEPTION.
            Loggers.systemLogger.error("REHYDRATE DATA CLOUD OPERATION - OTHER EXCEPTION :: {}", storageCloud.getCloudStatus(), e);
            recordAnalytics(reporter, storageCloud, "rehydrate", settings.getObjectName(), 0, Duration.ZERO, "FAIL","OTHER_EXCEPTION");
            return new StorageResponse(ResponseType.FAIL, storageCloud.getCloudStatus(), executionIndex);
        }
    }


}
