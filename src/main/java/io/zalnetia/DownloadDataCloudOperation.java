/*
 * Downloads one object for a data unit and checks it before handing it back; createMessage asks
 * the secondary connection first and uses the primary only when the secondary reports NOT_EXIST.
 * Each download checks the connection monitor, builds a client with caching for flagged units and
 * throttled streams from the download budget, then fetches the bytes. A stored hash for the
 * execution index selects a plain SHA-256 check of the raw bytes. Without one, the bytes must
 * parse as a signed block that decrypts, verifies, matches its payload hash and matches the unit's
 * parameters.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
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
import io.zalnetia.objectStorage.exceptions.UnclassifiedStorageException;

import java.time.Duration;
import java.util.Objects;

public class DownloadDataCloudOperation extends BaseOperation
{
    private static final AnalyticsTypeForVolume BANDWIDTH_READ_TYPE = AnalyticsTypeForVolume.BANDWIDTH_READ;
    /**
     * Source of the per-execution-index hashes that decide which check a download gets; the
     * constructor rejects null, and retry passes the same instance on.
     */
    private final BlockMetadata metadataRepository;

    public DownloadDataCloudOperation(StorageOperation context, LockManager primaryConnection, LockManager secondaryConnection, int executionIndex, int attempt, BlockMetadata metadataRepository)
    {
        super(context, primaryConnection, secondaryConnection, executionIndex, attempt);

        this.metadataRepository = Objects.requireNonNull(metadataRepository);
    }

    @Override
    public Operation retry(int attempt)
    {
        return new DownloadDataCloudOperation(context, primaryConnection, secondaryConnection, executionIndex, attempt, metadataRepository);
    }

    @Override
    public StorageResponse createMessage(DataUnit dataUnit, AnalyticsReporter reporter)
    {
        // Any secondary response other than NOT_EXIST is returned as is, failures included; for
        // example a secondary ACCESS_DENIED is returned without trying the primary.
        if ( secondaryConnection != null )
        {
            StorageResponse message = downloadFrom(dataUnit, reporter, secondaryConnection);
            if ( !message.isNotExist() )
            {
                return message;
            }
        }

        return downloadFrom(dataUnit, reporter, primaryConnection);
    }

    private StorageResponse downloadFrom(DataUnit dataUnit, AnalyticsReporter reporter, LockManager connection)
    {
        long start = reporter.now();
        // Without a connection no bandwidth timer or event is started; only analytics are
        // recorded, with size 0 and the elapsed time.
        if ( !ConnectionMonitor.isConnected() )
        {
            Duration duration = reporter.toDuration(start);
            recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, connection.getCloudStatus(), executionIndex);
        }

        // One id ties the bandwidth timer, event, value and failure records together; object name
        // "blk" with execution index 2 gives "blk-2".
        String operationId = dataUnit.getObjectName() + "-" + executionIndex;
        try
        {
            BaseStorageConfig storageConfig = dataUnit.configFor(connection.getCloudStatus(), executionIndex);
            boolean flagged = dataUnit.isFlagged();
            // getMetadataFolder is used only when the config is enabled and the unit is flagged. Flagged
            // units also turn on caching.
            String container = storageConfig.getEnabled() && flagged ? storageConfig.getMetadataFolder() : storageConfig.getName();
            // The read timer is started while the builder is made, under the same type, account
            // and id that the records below use.
            CloudClientBuilder builder = new CloudClientBuilder(storageConfig)
                .withContainer(container)
                .withObjectName(dataUnit.getObjectName())
                .withCacheEnabled(flagged)
                .withThrottledStreams(new ThrottledStreams(ThrottleControl.downloadBudget(), reporter.startTimer(BANDWIDTH_READ_TYPE, dataUnit.getAccountName(), operationId)));

            // The event is recorded before the fetch and is then followed by recordValue when
            // bytes arrive, or by recordFailure when the object is missing or an exception is
            // caught.
            reporter.recordEvent(BANDWIDTH_READ_TYPE, dataUnit.getAccountName(), operationId);
            byte[] bytes = connection.getData(builder);
            Duration duration = reporter.toDuration(start);
            // A null result means the object is missing; NOT_EXIST is the only response that makes
            // createMessage go on from the secondary to the primary connection.
            if ( bytes == null )
            {
                reporter.recordFailure(BANDWIDTH_READ_TYPE, dataUnit.getAccountName(), operationId);
                System.err.println("NOT EXIST = " + dataUnit.getObjectName() + ", cloud = " + connection.getCloudStatus());
                recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), 0, duration, "FAIL", "NOT_EXISTS");
                return new StorageResponse(ResponseType.NOT_EXIST, connection.getCloudStatus(), executionIndex);
            }
            // The byte count is recorded before any check, so a download that later fails
            // verification still counts as bandwidth read.
            reporter.recordValue(BANDWIDTH_READ_TYPE, dataUnit.getAccountName(), operationId, bytes.length);

            // No stored hash list, or an empty entry for this execution index, selects the signed
            // block checks; a non-empty entry selects the raw hash comparison below.
            if (metadataRepository.getHashes() == null ||
                (metadataRepository.getHashes().get(executionIndex).isEmpty()))
            {
                // fromBytes yields null when the bytes cannot be read as a signed block, which is
                // reported as INVALID_FORMAT.
                SignedBlock signedBlock = SignedBlock.fromBytes(bytes);
                if ( signedBlock == null )
                {
                    System.err.println("ERROR 2 = " + dataUnit.getObjectName());
                    recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "INVALID_FORMAT");
                    return new StorageResponse(ResponseType.FAIL, connection.getCloudStatus(), executionIndex);
                }

                // Decryption and verification use the unit's secret key; a false result skips to
                // the INVALID_SIGNATURE failure.
                if ( signedBlock.decryptAndVerify(dataUnit.getSecretKey()) )
                {
                    // The block's bytes are hashed with SHA-256 and compared, as hex strings, to
                    // the payload stored in the block's metadata; a null payload fails this check
                    // and is reported as INVALID_HASH.
                    if ( (signedBlock.getMetadata().getPayload() != null) && HashUtil.toHex(Sha256.sha256(signedBlock.toBlock().bytes())).equals(HashUtil.toHex(signedBlock.getMetadata().getPayload())) )
                    {
                        // Even with a valid signature and hash, the block's parameters must match
                        // the unit's, or the result is EC_CONFIG_MISMATCH.
                        if ( dataUnit.matchesParameters(signedBlock.toBlock().parameters()) )
                        {
                            recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), bytes.length, duration, "OK", "-");
                            // This path returns the parsed signed block through setMetadataV6, not
                            // the raw bytes.
                            return new StorageResponse(ResponseType.OK, connection.getCloudStatus(), executionIndex).setMetadataV6(signedBlock);
                        }
                        recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "EC_CONFIG_MISMATCH");
                        return new StorageResponse(ResponseType.FAIL, connection.getCloudStatus(), executionIndex);
                    }
                    System.err.println("ERROR 3 = " + dataUnit.getObjectName());
                    recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "INVALID_HASH");
                    return new StorageResponse(ResponseType.FAIL, connection.getCloudStatus(), executionIndex);
                }
                System.err.println("ERROR 4 = " + dataUnit.getObjectName());
                recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "INVALID_SIGNATURE");
                return new StorageResponse(ResponseType.FAIL, connection.getCloudStatus(), executionIndex);
            }
            else
            {
                // Here the whole download is hashed as received, with no parsing or decryption,
                // and compared with the stored hex string for this execution index.
                String hash = HashUtil.toHex(Sha256.sha256(bytes));
                if ( !(metadataRepository.getHashes().get(executionIndex).equals(hash)) )
                {
                    recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "INVALID_HASH");
                    System.err.println("ERROR 1 = " + dataUnit.getObjectName());
                    return new StorageResponse(ResponseType.FAIL, connection.getCloudStatus(), executionIndex);
                }
                recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), bytes.length, duration, "OK", "-");
                // This path returns the raw bytes through setData.
                return new StorageResponse(ResponseType.OK, connection.getCloudStatus(), executionIndex).setData(bytes);
            }
        }
        catch ( StorageCloudException e )
        {
            // Each catch records a bandwidth failure for the same id, logs, and records analytics
            // with size 0; a CancelledException lands in this first catch as a cloud error.
            reporter.recordFailure(BANDWIDTH_READ_TYPE, dataUnit.getAccountName(), operationId);
            Loggers.systemLogger.error("DOWNLOAD DATA CLOUD OPERATION - CLOUD ERROR ({}) :: {}", e.getExceptionType(), connection.getCloudStatus(), e);
            Duration duration = reporter.toDuration(start);
            recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), 0, duration, "FAIL", e.getExceptionType().name());
            return new StorageResponse(ResponseType.fromCloudExceptionType(e.getExceptionType()), connection.getCloudStatus(), executionIndex);
        }
        catch ( StorageException2 e )
        {
            reporter.recordFailure(BANDWIDTH_READ_TYPE, dataUnit.getAccountName(), operationId);
            Loggers.systemLogger.error("DOWNLOAD DATA CLOUD OPERATION - ACCESS DENIED :: {}", connection.getCloudStatus(), e);
            Duration duration = reporter.toDuration(start);
            recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), 0, duration, "FAIL", "ACCESS_DENIED");
            return new StorageResponse(ResponseType.ACCESS_DENIED, connection.getCloudStatus(), executionIndex);
        }
        catch ( StorageFaultException e )
        {
            reporter.recordFailure(BANDWIDTH_READ_TYPE, dataUnit.getAccountName(), operationId);
            Loggers.systemLogger.error("DOWNLOAD DATA CLOUD OPERATION - NO CONNECTION :: {}", connection.getCloudStatus(), e);
            Duration duration = reporter.toDuration(start);
            recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, connection.getCloudStatus(), executionIndex);
        }
        catch (UnclassifiedStorageException e)
        {
            // UnclassifiedStorageException maps to INVALID_OBJECT_ARCHIVE_STATE, with the
            // analytics reason INVALID_STATE.
            reporter.recordFailure(BANDWIDTH_READ_TYPE, dataUnit.getAccountName(), operationId);
            Loggers.systemLogger.error("DOWNLOAD DATA CLOUD OPERATION - INVALID STATE :: {}", connection.getCloudStatus(), e);
            Duration duration = reporter.toDuration(start);
            recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), 0, duration, "FAIL", "INVALID_STATE");
            return new StorageResponse(ResponseType.INVALID_OBJECT_ARCHIVE_STATE, connection.getCloudStatus(), executionIndex);
        }
        catch ( Exception e )
        {
            // Any other Exception, including runtime ones thrown by the checks above, becomes FAIL
            // with the reason EXCEPTION.
            reporter.recordFailure(BANDWIDTH_READ_TYPE, dataUnit.getAccountName(), operationId);
            Loggers.systemLogger.error("DOWNLOAD DATA CLOUD OPERATION - OTHER EXCEPTION :: {}", connection.getCloudStatus(), e);
            Duration duration = reporter.toDuration(start);
            recordAnalytics(reporter, connection, "download", dataUnit.getObjectName(), 0, duration, "FAIL", "EXCEPTION");
            return new StorageResponse(ResponseType.FAIL, connection.getCloudStatus(), executionIndex);
        }
    }
}
