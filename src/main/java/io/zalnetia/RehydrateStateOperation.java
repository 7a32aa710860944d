/*
 * Reads the rehydration state of one cloud's object for a single execution index and returns it on
 * an OK response. createMessage asks the replacement connection first, when there is one, and
 * returns its answer unless that answer is NOT_EXIST, in which case the primary is asked.
 * rehydrateState sends getObjectState a request with the config's name as container, the data
 * unit's object name and a restore period of 7 days. Exceptions are caught and mapped to FAIL,
 * ACCESS_DENIED or NO_CONNECTION, each recorded through recordAnalytics under the
 * "rehydrate_state" label.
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
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.time.Duration;

public class RehydrateStateOperation extends BaseOperation
{
    public RehydrateStateOperation(StorageOperation o, LockManager primaryConnection, LockManager secondaryConnection, int executionIndex, int attempts)
    {
        super(o, primaryConnection, secondaryConnection, executionIndex, attempts);
    }


    @Override
    public Operation retry(int attempts)
    {
        // The retried copy keeps the connections and slot index; only the attempt number changes.
        return new RehydrateStateOperation(context, primaryConnection, secondaryConnection, executionIndex, attempts);
    }

    @Override
    public StorageResponse createMessage(DataUnit settings, AnalyticsReporter reporter)
    {
        // A replacement answer other than NOT_EXIST, failures included, is returned without asking
        // the primary.
        if (secondaryConnection != null)
        {
            StorageResponse response = rehydrateState(settings, reporter, secondaryConnection);

            if (!response.isNotExist())
                return response;
        }

        return rehydrateState(settings, reporter, primaryConnection);

    }

    private StorageResponse rehydrateState(DataUnit settings, AnalyticsReporter reporter, LockManager storageCloud)
    {
        long startTime = reporter.now();
        // Offline exit before any config lookup; like the catches below, it records Duration.ZERO
        // instead of the elapsed time.
        if (!ConnectionMonitor.isConnected())
        {
            recordAnalytics(reporter, storageCloud, "rehydrate_state", settings.getObjectName(), 0, Duration.ZERO, "FAIL","NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, storageCloud.getCloudStatus(), executionIndex);
        }

        try
        {
            // Settings are chosen by this connection's cloud status and the slot index, so primary
            // and replacement read with their own configs.
            BaseStorageConfig cloudSettings = settings.getCloudConfig(storageCloud.getCloudStatus(), executionIndex);

            // The container is always getName here, whatever the config or flag, and the request
            // carries restoreDays 7.
            RehydrationStatus status = storageCloud.getObjectState(new CloudClientBuilder(cloudSettings).withContainer(cloudSettings.getName()).withObjectName(settings.getObjectName()).withRestoreDays(7));
            // The measured duration is recorded only when getObjectState returns.
            Duration duration = reporter.toDuration(startTime);
            recordAnalytics(reporter, storageCloud, "rehydrate_state", settings.getObjectName(), 0, duration, "OK","-");
            // The status object is attached as returned; OK says only that the query completed.
            return new StorageResponse(ResponseType.OK, storageCloud.getCloudStatus(), executionIndex)
                    .setRehydrationStatus(status);

        }
        catch (StorageCloudException e)
        {
            // StorageCloudException is caught before the broader handlers, so it yields FAIL with
            // reason "-" rather than OTHER_EXCEPTION.
            Loggers.systemLogger.error("REHYDRATE STATE CLOUD OPERATION :: {}", storageCloud.getCloudStatus(), e);
            recordAnalytics(reporter, storageCloud, "rehydrate_state", settings.getObjectName(), 0, Duration.ZERO, "FAIL","-");
            return new StorageResponse(ResponseType.FAIL, storageCloud.getCloudStatus(), executionIndex);
        }
        catch (StorageException2 e)
        {
            Loggers.systemLogger.error("REHYDRATE STATE CLOUD OPERATION - ACCESS DENIED :: {}", storageCloud.getCloudStatus(), e);
            recordAnalytics(reporter, storageCloud, "rehydrate_state", settings.getObjectName(), 0, Duration.ZERO, "FAIL","ACCESS_DENIED");

            return new StorageResponse(ResponseType.ACCESS_DENIED, storageCloud.getCloudStatus(), executionIndex);
        }
        catch (StorageFaultException e)
        {
            // Loss of connection during the call is reported as NO_CONNECTION, the same type as
            // the offline exit at the start.
            Loggers.systemLogger.error("REHYDRATE STATE CLOUD OPERATION - NO CONNECTION :: {}", storageCloud.getCloudStatus(), e);
            recordAnalytics(reporter, storageCloud, "rehydrate_state", settings.getObjectName(), 0, Duration.ZERO, "FAIL","NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, storageCloud.getCloudStatus(), executionIndex);
        }
        catch (Exception e)
        {
            // Anything else becomes FAIL with reason OTHER_EXCEPTION.
            Loggers.systemLogger.error("REHYDRATE STATE CLOUD OPERATION - OTHER EXCEPTION :: {}", storageCloud.getCloudStatus(), e);
            recordAnalytics(reporter, storageCloud, "rehydrate_state", settings.getObjectName(), 0, Duration.ZERO, "FAIL","OTHER_EXCEPTION");
            return new StorageResponse(ResponseType.FAIL, storageCloud.getCloudStatus(), executionIndex);
        }
    }


}
