/*
 * Downloads a data object stored under the legacy metadata-v0 scheme and checks its SHA-256 hash
 * against the one held in the legacy object before returning the bytes. createMessage tries the
 * secondary connection first when there is one, and moves to the primary only when the secondary
 * reports the object as not existing. downloadFromCloud makes one fetch per location. It checks
 * the connection monitor, builds a request from the data unit's config, verifies the hash, may
 * write a ".backup" copy, and records analytics on every path except not-existing. Failures come
 * back as StorageResponse values instead of being thrown.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.AnalyticsReporter;
import io.zalnetia.objectStorage.client.BaseOperation;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.Operation;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.messages.ResponseType;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.cloudObjects.LegacyCloudObject;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.time.Duration;
import java.util.Objects;

import static io.zalnetia.common.Loggers.systemLogger;

/**
 * This is operation that knows how to download data objects that were uploaded with legacy unversioned metadata
 * (metadata-v0)
 */
public class DownloadDataV0 extends BaseOperation {

    /**
     * Legacy metadata for the object being fetched. getPathPart(executionIndex) gives the expected
     * hex hash for this execution index, and retry passes the field on unchanged.
     */
    private final LegacyCloudObject legacyObject;

    public DownloadDataV0(StorageOperation operation, LockManager firstConnection, LockManager secondConnection, int executionIndex, int retryCounter, LegacyCloudObject legacyObject) {
        super(operation, firstConnection, secondConnection, executionIndex, retryCounter);

        // Throws NullPointerException at construction when no legacy object is given, so a missing
        // one fails here and not halfway through a download.
        this.legacyObject = Objects.requireNonNull(legacyObject);
    }

    @Override
    public Operation retry(int retryCounter) {
        // Builds a new operation with the same context, connections, execution index and legacy
        // object; only the retry counter changes.
        return new DownloadDataV0(context, primaryConnection, secondaryConnection, executionIndex, retryCounter, legacyObject);
    }


    @Override
    public StorageResponse createMessage(DataUnit dataUnit, AnalyticsReporter analyticsReporter) {
        // The secondary is asked first, and only a not-existing answer falls through to the
        // primary. A FAIL, NO_CONNECTION or ACCESS_DENIED from the secondary is returned as it
        // stands. Example: if the secondary gives NOT_EXIST and the primary gives OK, the caller
        // sees OK; if the secondary gives FAIL, the primary is never asked.
        if (secondaryConnection != null) {
            StorageResponse response = downloadFromCloud(dataUnit, analyticsReporter, secondaryConnection);
            if (!response.isNotExist()) {
                return response;
            }
        }
        return downloadFromCloud(dataUnit, analyticsReporter, primaryConnection);
    }

    private StorageResponse downloadFromCloud(DataUnit dataUnit, AnalyticsReporter analyticsReporter, LockManager location) {
        // The start time is taken before the connectivity check, so the no-connection path can
        // also report a duration.
        long startTime = analyticsReporter.now();
        // When the global monitor reports offline, no cloud call is made and NO_CONNECTION is
        // returned with a byte count of 0 in analytics.
        if (!ConnectionMonitor.isConnected()) {
            Duration duration = analyticsReporter.toDuration(startTime);
            recordAnalytics(analyticsReporter, location, "download-v0", dataUnit.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(
                    ResponseType.NO_CONNECTION,
                    location.getCloudStatus(),
                    executionIndex
            ).setContext(this);
        }


        try {
            // The config is looked up by this location's cloud status and the execution index, so
            // each location and index pair can resolve to its own container settings.
            BaseStorageConfig cloudConfig = dataUnit.findConfig(location.getCloudStatus(), executionIndex);
            // The metadata folder is used only when the config is enabled and the data unit is
            // flagged; otherwise the config name is used. The backup request below makes the same
            // choice.
            String container = (cloudConfig.getEnabled() && dataUnit.isFlagged()) ? cloudConfig.getMetadataFolder() : cloudConfig.getName();

            var request = new CloudClientBuilder(cloudConfig)
                    .withContainer(container)
                    .withObjectName(dataUnit.getObjectName())
                    .withCacheEnabled(true);

            // A null result means the object is absent at this location and leads to NOT_EXIST
            // below. Exceptions from the fetch go to the outer catch blocks.
            var bytes = location.getData(request);
            Duration duration = analyticsReporter.toDuration(startTime);

            if (bytes != null) {
                // The hex SHA-256 of the downloaded bytes is compared with String.equals, which is
                // case-sensitive. The stored path part must therefore use the same hex form that
                // HashUtil2.toHex produces.
                String hash = HashUtil2.toHex(Sha2562.sha256(bytes));
                if (legacyObject == null || !legacyObject.getPathPart(executionIndex).equals(hash)) {
                    // On a mismatch the byte length is still recorded, but no data is attached and
                    // the response is FAIL.
                    recordAnalytics(analyticsReporter, location, "download-v0", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "INVALID_HASH");
                    return new StorageResponse(ResponseType.FAIL, location.getCloudStatus(), executionIndex)
                            .setContext(this);
                }

                // When the flag value is set, the verified bytes are copied to objectName +
                // ".backup" in the same container before success is reported; for example "a1"
                // gets "a1.backup". If this copy fails, the whole result becomes an error even
                // though the download itself succeeded.
                if (dataUnit.isFlagValue()) {
                    try {
                        String backupBucketName = dataUnit.getObjectName() + ".backup";
                        String sec = (cloudConfig.getEnabled() && dataUnit.isFlagged()) ? cloudConfig.getMetadataFolder() : cloudConfig.getName();

                        var backupCloudRequest = new CloudClientBuilder(cloudConfig)
                                .withContainer(sec)
                                .withObjectName(backupBucketName)
                                .withCacheEnabled(true)
                                .withData(bytes);
                        location.storeMetadata(backupCloudRequest);
                    } catch (StorageException2 e) {
                        // An access failure on the backup write becomes ACCESS_DENIED, recorded
                        // under "upload-backup-data" and not "download-v0".
                        e.printStackTrace();
                        Duration dup = analyticsReporter.toDuration(startTime);
                        recordAnalytics(analyticsReporter, location, "upload-backup-data", dataUnit.getObjectName(), 0, dup, "FAIL", "ACCESS_DENIED");
                        return new StorageResponse(ResponseType.ACCESS_DENIED, location.getCloudStatus(), executionIndex)
                                .setContext(this);
                    } catch (StorageFaultException e) {
                        // A fault on the backup write becomes NO_CONNECTION.
                        Duration dup = analyticsReporter.toDuration(startTime);
                        recordAnalytics(analyticsReporter, location, "upload-backup-data", dataUnit.getObjectName(), 0, dup, "FAIL", "NO_CONNECTION");
                        return new StorageResponse(ResponseType.NO_CONNECTION, location.getCloudStatus(), executionIndex)
                                .setContext(this);
                    } catch (Exception e) {
                        // For any other backup error, a StorageCloudException keeps its own type
                        // in both analytics and the response through fromCloudExceptionType.
                        // Anything else is recorded as SERVICE_DOWN and returned as FAIL.
                        e.printStackTrace();
                        Duration dup = analyticsReporter.toDuration(startTime);
                        recordAnalytics(analyticsReporter, location, "upload-backup-data", dataUnit.getObjectName(), 0, dup, "FAIL", e instanceof StorageCloudException ? ((StorageCloudException) e).getExceptionType().name() : "SERVICE_DOWN");
                        return new StorageResponse(e instanceof StorageCloudException ? ResponseType.fromCloudExceptionType(((StorageCloudException) e).getExceptionType()) : ResponseType.FAIL, location.getCloudStatus(), executionIndex)
                                .setContext(this);
                    }
                }

                // The duration was measured right after the fetch, so time spent writing the
                // backup is not included in it.
                recordAnalytics(analyticsReporter, location, "download-v0", dataUnit.getObjectName(), bytes.length, duration, "OK", "-");
                // The OK response carries both the legacy metadata and the raw bytes.
                return new StorageResponse(ResponseType.OK, location.getCloudStatus(), executionIndex)
                        .setMetadataV0(legacyObject)
                        .setData(bytes)
                        .setContext(this);
            }
            // Absent object: NOT_EXIST with no analytics entry. This is the answer that lets
            // createMessage fall back from the secondary to the primary.
            return new StorageResponse(ResponseType.NOT_EXIST, location.getCloudStatus(), executionIndex)
                    .setContext(this);
        } catch (StorageCloudException e) {
            // A cloud error is logged and mapped to a response type through
            // fromCloudExceptionType. The handlers below map access errors to ACCESS_DENIED,
            // faults to NO_CONNECTION, and anything else to FAIL with "EXCEPTION" in analytics.
            Duration duration = analyticsReporter.toDuration(startTime);
            systemLogger.error("DOWNLOAD METADATA V0 DATA CLOUD OPERATION - CLOUD ERROR ({}) :: {}", e.getExceptionType(), location.getCloudStatus(), e);
            recordAnalytics(analyticsReporter, location, "download-v0", dataUnit.getObjectName(), 0, duration, "FAIL", e.getExceptionType().name());
            return new StorageResponse(ResponseType.fromCloudExceptionType(e.getExceptionType()), location.getCloudStatus(), executionIndex)
                    .setContext(this);
        } catch (StorageException2 e) {
            Duration duration = analyticsReporter.toDuration(startTime);
            systemLogger.error("DOWNLOAD METADATA V0 DATA CLOUD OPERATION - ACCESS DENIED :: {}", location.getCloudStatus(), e);
            recordAnalytics(analyticsReporter, location, "download-v0", dataUnit.getObjectName(), 0, duration, "FAIL", "ACCESS_DENIED");
            return new StorageResponse(ResponseType.ACCESS_DENIED, location.getCloudStatus(), executionIndex)
                    .setContext(this);
        } catch (StorageFaultException e) {
            Duration duration = analyticsReporter.toDuration(startTime);
            systemLogger.error("DOWNLOAD METADATA V0 DATA CLOUD OPERATION - NO CONNECTION :: {}", location.getCloudStatus(), e);
            recordAnalytics(analyticsReporter, location, "download-v0", dataUnit.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, location.getCloudStatus(), executionIndex)
                    .setContext(this);
        } catch (Exception e) {
            Duration duration = analyticsReporter.toDuration(startTime);
            systemLogger.error("DOWNLOAD METADATA V0 DATA CLOUD OPERATION - OTHER EXCEPTION :: {}", location.getCloudStatus(), e);
            recordAnalytics(analyticsReporter, location, "download-v0", dataUnit.getObjectName(), 0, duration, "FAIL", "EXCEPTION");
            return new StorageResponse(ResponseType.FAIL, location.getCloudStatus(), executionIndex)
                    .setContext(this);
        }
    }
}
