/*
 * Deletes one object from cloud storage for a data unit, as a retryable operation. createMessage
 * deletes from the secondary connection first, when there is one, and then returns only the
 * primary connection's response. Each delete checks the connection monitor and picks the container
 * from the unit's config. It then calls deleteData and turns success, or each kind of exception,
 * into a response type. Failures are logged, and every outcome is recorded as "delete" analytics
 * with a size of -1.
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
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

public class DeleteDataCloudOperation extends BaseOperation
{
    public DeleteDataCloudOperation(StorageOperation context, LockManager primaryConnection, LockManager secondaryConnection, int executionIndex, int attempt)
    {
        super(context, primaryConnection, secondaryConnection, executionIndex, attempt);
    }

    @Override
    public Operation retry(int attempt)
    {
        // Only the attempt number changes; context, both connections and the execution index carry
        // over, so a retry targets the same object and clouds.
        return new DeleteDataCloudOperation(context, primaryConnection, secondaryConnection, executionIndex, attempt);
    }

    @Override
    public StorageResponse createMessage(DataUnit dataUnit, AnalyticsReporter reporter)
    {
        // The secondary result is discarded, so a failure there neither stops the primary delete
        // nor shows in the returned response.
        if ( secondaryConnection != null )
        {
            // call it, but don't care about the result
            deleteFrom(dataUnit, reporter, secondaryConnection);
        }

        return deleteFrom(dataUnit, reporter, primaryConnection);
    }

    private StorageResponse deleteFrom(DataUnit dataUnit, AnalyticsReporter reporter, LockManager connection)
    {
        long start = reporter.now();
        // When the monitor reports no connection, no cloud call is made; the response is
        // NO_CONNECTION and analytics still record the time elapsed since start.
        if ( !ConnectionMonitor.isConnected() )
        {
            recordAnalytics(reporter, connection, "delete", dataUnit.getObjectName(), -1, reporter.toDuration(start), "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, connection.getCloudStatus(), executionIndex);
        }

        try
        {
            // The config depends on the connection's cloud status and the execution index, so
            // primary and secondary can resolve to different containers; being inside the try, its
            // failures also become responses.
            BaseStorageConfig storageConfig = dataUnit.configFor(connection.getCloudStatus(), executionIndex);

            CloudClientBuilder builder;
            // The key given to the builder depends on the config being enabled and the unit being
            // flagged; only both together select getMetadataFolder.
            if ( storageConfig.getEnabled() && dataUnit.isFlagged() )
            {
                builder = new CloudClientBuilder(storageConfig).withContainer(storageConfig.getMetadataFolder()).withObjectName(dataUnit.getObjectName());
            }
            else if ( dataUnit.isFlagged() )
            {
                builder = new CloudClientBuilder(storageConfig).withContainer(storageConfig.getName()).withObjectName(dataUnit.getObjectName());
            }
            else
            {
                builder = new CloudClientBuilder(storageConfig).withContainer(storageConfig.getName()).withObjectName(dataUnit.getObjectName());
            }

            // The OK analytics and OK response are reached only when deleteData returns without
            // throwing.
            connection.deleteData(builder);
            recordAnalytics(reporter, connection, "delete", dataUnit.getObjectName(), -1, reporter.toDuration(start), "OK", "-");
            return new StorageResponse(ResponseType.OK, connection.getCloudStatus(), executionIndex);
        }
        catch ( StorageCloudException e )
        {
            // CancelledException is a StorageCloudException, so a cancellation lands here with
            // type OTHER_EXCEPTION and is mapped through fromCloudExceptionType like any other
            // cloud error.
            Loggers.systemLogger.error("DELETE DATA CLOUD OPERATION - CLOUD ERROR ({}) :: {}", e.getExceptionType(), connection.getCloudStatus(), e);
            recordAnalytics(reporter, connection, "delete", dataUnit.getObjectName(), -1, reporter.toDuration(start), "FAIL", e.getExceptionType().name());
            return new StorageResponse(ResponseType.fromCloudExceptionType(e.getExceptionType()), connection.getCloudStatus(), executionIndex);
        }
        catch ( StorageException2 e )
        {
            // StorageException2 is reported as ACCESS_DENIED in both the analytics reason and the
            // response.
            Loggers.systemLogger.error("DELETE DATA CLOUD OPERATION - ACCESS DENIED :: {}", connection.getCloudStatus(), e);
            recordAnalytics(reporter, connection, "delete", dataUnit.getObjectName(), -1, reporter.toDuration(start), "FAIL", "ACCESS_DENIED");
            return new StorageResponse(ResponseType.ACCESS_DENIED, connection.getCloudStatus(), executionIndex);
        }
        catch ( StorageFaultException e )
        {
            // A StorageFaultException is answered the same way as a failed connection check at the
            // start: NO_CONNECTION.
            Loggers.systemLogger.error("DELETE DATA CLOUD OPERATION - NO CONNECTION :: {}", connection.getCloudStatus(), e);
            recordAnalytics(reporter, connection, "delete", dataUnit.getObjectName(), -1, reporter.toDuration(start), "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, connection.getCloudStatus(), executionIndex);
        }
        catch ( Exception e )
        {
            // Any other Exception, checked or runtime, becomes a FAIL response, so this method
            // returns a response instead of throwing for every Exception.
            Loggers.systemLogger.error("DELETE DATA CLOUD OPERATION - OTHER EXCEPTION :: {}", connection.getCloudStatus(), e);
            recordAnalytics(reporter, connection, "delete", dataUnit.getObjectName(), -1, reporter.toDuration(start), "FAIL", "OTHER_EXCEPTION");
            return new StorageResponse(ResponseType.FAIL, connection.getCloudStatus(), executionIndex);
        }
    }
}
