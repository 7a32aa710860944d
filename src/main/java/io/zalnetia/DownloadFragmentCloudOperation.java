/*
 * Downloads one fragment for a data unit and accepts it only as a verified signed block.
 * createMessage asks the secondary connection first and uses the primary only when the secondary
 * reports NOT_EXIST. Each download checks the connection monitor and fetches the bytes with
 * caching always on and no throttling or bandwidth records. It then requires a readable block, a
 * valid signature under the unit's secret key, a metadata timestamp equal to the unit's offset,
 * and a payload hash matching the block's bytes. Every outcome is recorded as "download"
 * analytics, and exceptions become response types.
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
import io.zalnetia.objectStorage.cloudObjects.SignedBlock;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.time.Duration;

public class DownloadFragmentCloudOperation extends BaseOperation
{
    public DownloadFragmentCloudOperation(StorageOperation context, LockManager primaryConnection, LockManager secondaryConnection,
                                          int executionIndex, int attempt)
    {
        super(context, primaryConnection, secondaryConnection, executionIndex, attempt);
    }

    @Override
    public Operation retry(int attempt)
    {
        // The retry keeps context, connections and execution index; only the attempt number
        // changes.
        return new DownloadFragmentCloudOperation(context, primaryConnection, secondaryConnection, executionIndex, attempt);
    }

    @Override
    public StorageResponse createMessage(DataUnit dataUnit, AnalyticsReporter reporter)
    {
        // A secondary response other than NOT_EXIST, including a failure, is returned without
        // asking the primary.
        if ( secondaryConnection != null )
        {
            StorageResponse message = downloadFragmentFrom(dataUnit, reporter, secondaryConnection);
            if ( !message.isNotExist() )
            {
                return message;
            }
        }

        return downloadFragmentFrom(dataUnit, reporter, primaryConnection);
    }

    private StorageResponse downloadFragmentFrom(DataUnit dataUnit, AnalyticsReporter reporter, LockManager connection)
    {
        long start = reporter.now();
        // With no connection, no cloud call is made; NO_CONNECTION is returned and the analytics
        // record size 0.
        if ( !ConnectionMonitor.isConnected() )
        {
            Duration duration = reporter.toDuration(start);
            recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, connection.getCloudStatus(), executionIndex);
        }

        try
        {
            BaseStorageConfig storageConfig = dataUnit.configFor(connection.getCloudStatus(), executionIndex);
            // getMetadataFolder is used only when the config is enabled and the unit is flagged;
            // otherwise getName is used.
            String container = storageConfig.getEnabled() && dataUnit.isFlagged() ? storageConfig.getMetadataFolder() : storageConfig.getName();
            // Unlike a data download, caching is enabled for every fragment, flagged or not, and
            // no throttled streams are attached.
            CloudClientBuilder builder = new CloudClientBuilder(storageConfig)
                .withContainer(container)
                .withObjectName(dataUnit.getObjectName())
                .withCacheEnabled(true);

            byte[] bytes = connection.getData(builder);
            Duration duration = reporter.toDuration(start);
            // Null bytes mean the object is missing; NOT_EXIST lets createMessage fall back from
            // the secondary to the primary.
            if ( bytes == null )
            {
                recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), 0, duration, "FAIL", "NOT_EXISTS");
                return new StorageResponse(ResponseType.NOT_EXIST, connection.getCloudStatus(), executionIndex);
            }

            SignedBlock signedBlock = SignedBlock.fromBytes(bytes);
            // Bytes that do not parse as a signed block are recorded under the reason
            // INVALID_HASH.
            if ( signedBlock == null )
            {
                System.err.println("ERROR 2 = " + dataUnit.getObjectName());
                recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "INVALID_HASH");
                return new StorageResponse(ResponseType.FAIL, connection.getCloudStatus(), executionIndex);
            }

            // Decryption and verification use the unit's secret key; a false result leads to the
            // INVALID_SIGNATURE failure at the end.
            if ( signedBlock.decryptAndVerify(dataUnit.getSecretKey()) )
            {
                // The timestamp in the block's metadata must equal the unit's offset exactly: a
                // block stamped 1000 passes for offset 1000 and fails with INVALID_WRITE_PROOF for
                // offset 999. This check runs before the hash check.
                if ( signedBlock.getMetadata().getTimestamp() != dataUnit.getOffset() )
                {
                    recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "INVALID_WRITE_PROOF");
                    return new StorageResponse(ResponseType.FAIL, connection.getCloudStatus(), executionIndex);
                }

                // SHA-256 of the block's bytes, as hex, must equal the hex of the metadata
                // payload, and a null payload fails; no parameter check follows.
                if ( (signedBlock.getMetadata().getPayload() != null) && HashUtil.toHex(Sha256.sha256(signedBlock.toBlock().bytes())).equals(HashUtil.toHex(signedBlock.getMetadata().getPayload())) )
                {
                    recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), bytes.length, duration, "OK", "-");
                    // Success returns the parsed block through setMetadataV6.
                    return new StorageResponse(ResponseType.OK, connection.getCloudStatus(), executionIndex).setMetadataV6(signedBlock);
                }
                System.err.println("ERROR 3 = " + dataUnit.getObjectName());
                recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "INVALID_HASH");
                return new StorageResponse(ResponseType.FAIL, connection.getCloudStatus(), executionIndex);
            }
            System.err.println("ERROR 4 = " + dataUnit.getObjectName());
            recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "INVALID_SIGNATURE");
            return new StorageResponse(ResponseType.FAIL, connection.getCloudStatus(), executionIndex);
        }
        catch ( StorageCloudException e )
        {
            // Each catch computes the duration, logs, records analytics with size 0 and maps the
            // exception to a response; a CancelledException is a StorageCloudException and is
            // handled here.
            Duration duration = reporter.toDuration(start);
            Loggers.systemLogger.error("DOWNLOAD FRAGMENT CLOUD OPERATION - CLOUD ERROR ({}) :: {}", e.getExceptionType(), connection.getCloudStatus(), e);
            recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), 0, duration, "FAIL", e.getExceptionType().name());
            return new StorageResponse(ResponseType.fromCloudExceptionType(e.getExceptionType()), connection.getCloudStatus(), executionIndex);
        }
        catch ( StorageException2 e )
        {
            // StorageException2 becomes ACCESS_DENIED.
            Duration duration = reporter.toDuration(start);
            Loggers.systemLogger.error("DOWNLOAD FRAGMENT CLOUD OPERATION - ACCESS DENIED :: {}", connection.getCloudStatus(), e);
            recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), 0, duration, "FAIL", "ACCESS_DENIED");
            return new StorageResponse(ResponseType.ACCESS_DENIED, connection.getCloudStatus(), executionIndex);
        }
        catch ( StorageFaultException e )
        {
            // StorageFaultException is answered as NO_CONNECTION, the same as a failed connection
            // check.
            Duration duration = reporter.toDuration(start);
            Loggers.systemLogger.error("DOWNLOAD FRAGMENT CLOUD OPERATION - NO CONNECTION :: {}", connection.getCloudStatus(), e);
            recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, connection.getCloudStatus(), executionIndex);
        }
        catch ( Exception e )
        {
            // Any other Exception becomes FAIL with the reason EXCEPTION.
            Duration duration = reporter.toDuration(start);
            Loggers.systemLogger.error("DOWNLOAD FRAGMENT CLOUD OPERATION - OTHER EXCEPTION :: {}", connection.getCloudStatus(), e);
            recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), 0, duration, "FAIL", "EXCEPTION");
            return new StorageResponse(ResponseType.FAIL, connection.getCloudStatus(), executionIndex);
        }
    }
}
