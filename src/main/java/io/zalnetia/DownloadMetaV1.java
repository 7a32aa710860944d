/*
 * Downloads a version-1 metadata object and parses it with CloudObject.fromBytes. It refuses
 * objects whose version is older or newer than expected, then verifies the signature and the
 * writer before returning the object. createMessage asks the secondary connection first and uses
 * the primary only when the secondary reports not existing. For a flagged data unit, a verified
 * object is also written to a "backup_meta_v1_" copy in the same container and saved through
 * ObjectStorageCodec.saveMetaV1 under the account name. Every outcome returns as a
 * StorageResponse, with an analytics record on every path except not-existing.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.AnalyticsReporter;
import io.zalnetia.objectStorage.client.BaseOperation;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.ObjectStorageCodec;
import io.zalnetia.objectStorage.client.Operation;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.messages.ResponseType;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.cloudObjects.CloudObject;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.time.Duration;

import static io.zalnetia.common.Loggers.systemLogger;

/**
 * Returns either verified v1 metadata or a response telling the caller to migrate the metadata
 * (older version) or to use a newer serialization (newer version).
 */
public class DownloadMetaV1 extends BaseOperation {

    public DownloadMetaV1(StorageOperation context, LockManager primaryConnection, LockManager secondaryConnection, int executionIndex, int retryCounter) {
        super(context, primaryConnection, secondaryConnection, executionIndex, retryCounter);
    }

    @Override
    public Operation retry(int retryCounter) {
        // Same context, connections and index; only the retry counter changes.
        return new DownloadMetaV1(context, primaryConnection, secondaryConnection, executionIndex, retryCounter);
    }

    @Override
    public StorageResponse createMessage(DataUnit dataUnit, AnalyticsReporter analyticsReporter) {
        // Only a not-existing answer from the secondary leads to the primary. Any other result,
        // failures included, is returned directly.
        if (secondaryConnection != null) {
            StorageResponse response = downloadFromCloud(dataUnit, analyticsReporter, secondaryConnection);
            if (!response.isNotExist()) {
                return response;
            }
        }
        return downloadFromCloud(dataUnit, analyticsReporter, primaryConnection);
    }

    private StorageResponse downloadFromCloud(DataUnit dataUnit, AnalyticsReporter analyticsReporter, LockManager location) {
        var startTime = analyticsReporter.now();
        // When offline, no cloud call is made; NO_CONNECTION is recorded with 0 bytes.
        if (!ConnectionMonitor.isConnected()) {
            Duration duration = analyticsReporter.toDuration(startTime);
            recordAnalytics(analyticsReporter, location, "download-v1", dataUnit.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(
                    ResponseType.NO_CONNECTION,
                    location.getCloudStatus(),
                    executionIndex
            );
        }

        try {
            // Config is chosen by this location's cloud status and the execution index.
            BaseStorageConfig cloudConfig = dataUnit.findConfig(location.getCloudStatus(), executionIndex);
            // Uses getMetadataFolder only for an enabled config on a flagged data unit, otherwise
            // getName. The backup request repeats the same choice.
            String container = (cloudConfig.getEnabled() && dataUnit.isFlagged()) ? cloudConfig.getMetadataFolder() : cloudConfig.getName();

            var request = new CloudClientBuilder(cloudConfig)
                    .withContainer(container)
                    .withObjectName(dataUnit.getObjectName())
                    .withCacheEnabled(true);


            // A null result means absent and gives NOT_EXIST below, with no analytics record.
            var bytes = location.getData(request);

            Duration duration = analyticsReporter.toDuration(startTime);

            if (bytes != null) {
                // A null from fromBytes marks unparseable bytes and is recorded as
                // INVALID_SIGNATURE.
                CloudObject obj = CloudObject.fromBytes(bytes);

                if (obj == null) {
                    recordAnalytics(analyticsReporter, location, "download-v1", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "INVALID_SIGNATURE");
                    return new StorageResponse(ResponseType.FAIL, location.getCloudStatus(), executionIndex);
                }
                // The version checks run before any key is used. An older object returns
                // META_UPGRADE_REQUIRED, recorded as META_MIGRATION_REQUIRED. A newer one returns
                // OUTDATED_SERIALIZATION.
                if (obj.isOlderVersion()) {
                    recordAnalytics(analyticsReporter, location, "download-v1", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "META_MIGRATION_REQUIRED");
                    return new StorageResponse(ResponseType.META_UPGRADE_REQUIRED, location.getCloudStatus(), executionIndex);
                }
                if (obj.isNewerVersion()) {
                    recordAnalytics(analyticsReporter, location, "download-v1", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "OUTDATED_SERIALIZATION");
                    return new StorageResponse(ResponseType.OUTDATED_SERIALIZATION, location.getCloudStatus(), executionIndex);
                }

                // The key pair takes precedence over the secret key. With neither present, the
                // object is refused as INVALID_SIGNATURE.
                boolean validSignature = false;
                if (dataUnit.getKeyPair() != null) {
                    validSignature = obj.unlockWithKeyPair(dataUnit.getKeyPair());
                } else if (dataUnit.getSecretKey() != null) {
                    validSignature = obj.unlockWithSecret(dataUnit.getSecretKey());
                }

                // A good signature is still refused when isAuthorized rejects the data unit's
                // public keys. This is logged as a security error naming the account, and the
                // object then falls through to FAIL.
                if (validSignature && !obj.isAuthorized(dataUnit.getPublicKeys())) {
                    systemLogger.error("SECURITY :: UNTRUSTED METADATA V1 - its writer's key isn't the one the platform lists :: {} [namespace: {}]", location.getCloudStatus(), dataUnit.getAccountName());
                    validSignature = false;
                }

                if (validSignature) {
                    // The backup name is a prefix here, not the ".backup" suffix the v0 operations
                    // use; for example "a1" becomes "backup_meta_v1_a1".
                    if (dataUnit.isFlagValue()) {
                        try {
                            String backupBucketName = "backup_meta_v1_" + dataUnit.getObjectName();
                            String sec = (cloudConfig.getEnabled() && dataUnit.isFlagged()) ? cloudConfig.getMetadataFolder() : cloudConfig.getName();

                            var backupCloudRequest = new CloudClientBuilder(cloudConfig)
                                    .withContainer(sec)
                                    .withObjectName(backupBucketName)
                                    .withCacheEnabled(true)
                                    .withData(bytes);
                            location.storeMetadata(backupCloudRequest);
                            // Runs only after storeMetadata returned without throwing. An
                            // exception from either call skips the OK response and returns an
                            // error recorded under "upload-backup-meta-v1".
                            ObjectStorageCodec.saveMetaV1(obj, dataUnit.getAccountName());
                        } catch (StorageException2 e) {
                            // An access failure on the backup or save is logged and becomes
                            // ACCESS_DENIED.
                            Duration dup = analyticsReporter.toDuration(startTime);
                            systemLogger.error("DOWNLOAD METADATA V1 CLOUD OPERATION - ACCESS DENIED :: {}", location.getCloudStatus(), e);
                            recordAnalytics(analyticsReporter, location, "upload-backup-meta-v1", dataUnit.getObjectName(), 0, dup, "FAIL", "ACCESS_DENIED");
                            return new StorageResponse(ResponseType.ACCESS_DENIED, location.getCloudStatus(), executionIndex);
                        } catch (StorageFaultException e) {
                            // A fault on the backup or save becomes NO_CONNECTION.
                            Duration dup = analyticsReporter.toDuration(startTime);
                            systemLogger.error("DOWNLOAD METADATA V1 CLOUD OPERATION - NO CONNECTION :: {}", location.getCloudStatus(), e);
                            recordAnalytics(analyticsReporter, location, "upload-backup-meta-v1", dataUnit.getObjectName(), 0, dup, "FAIL", "NO_CONNECTION");
                            return new StorageResponse(ResponseType.NO_CONNECTION, location.getCloudStatus(), executionIndex);
                        } catch (Exception e) {
                            // A StorageCloudException keeps its own type; any other error is
                            // recorded as SERVICE_DOWN and returned as FAIL.
                            Duration dup = analyticsReporter.toDuration(startTime);
                            systemLogger.error("DOWNLOAD METADATA V1 CLOUD OPERATION - SERVICE DOWN :: {}", location.getCloudStatus(), e);
                            recordAnalytics(analyticsReporter, location, "upload-backup-meta-v1", dataUnit.getObjectName(), 0, dup, "FAIL", e instanceof StorageCloudException ? ((StorageCloudException) e).getExceptionType().name() : "SERVICE_DOWN");
                            return new StorageResponse(e instanceof StorageCloudException ? ResponseType.fromCloudExceptionType(((StorageCloudException) e).getExceptionType()) : ResponseType.FAIL, location.getCloudStatus(), executionIndex);
                        }
                    }

                    // The duration was taken right after the fetch, so backup and save time are
                    // not counted.
                    recordAnalytics(analyticsReporter, location, "download-v1", dataUnit.getObjectName(), bytes.length, duration, "OK", "-");
                    // The OK response carries the parsed object through setMetadataV1; the raw
                    // bytes are not attached.
                    return new StorageResponse(ResponseType.OK, location.getCloudStatus(), executionIndex)
                            .setMetadataV1(obj);
                }
                // Reached only after a failed signature or writer check. Control continues to the
                // FAIL response below.
                System.out.println("======= SIGNATURE FAIL ========");
            } else {
                return new StorageResponse(ResponseType.NOT_EXIST, location.getCloudStatus(), executionIndex);
            }

            // bytes is non-null here, since the null case returned in the else branch.
            recordAnalytics(analyticsReporter, location, "download-v1", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "INVALID_SIGNATURE");
            return new StorageResponse(ResponseType.FAIL, location.getCloudStatus(), executionIndex);
        } catch (StorageException2 e) {
            // These handlers cover the fetch, parse and checks. Backup and save errors are caught
            // by the inner handlers first.
            e.printStackTrace();
            Duration duration = analyticsReporter.toDuration(startTime);
            systemLogger.error("DOWNLOAD METADATA V1 CLOUD OPERATION - ACCESS DENIED :: {}", location.getCloudStatus(), e);
            recordAnalytics(analyticsReporter, location, "download-v1", dataUnit.getObjectName(), 0, duration, "FAIL", "ACCESS_DENIED");
            return new StorageResponse(ResponseType.ACCESS_DENIED, location.getCloudStatus(), executionIndex);
        } catch (StorageFaultException e) {
            Duration duration = analyticsReporter.toDuration(startTime);
            systemLogger.error("DOWNLOAD METADATA V1 CLOUD OPERATION - NO CONNECTION :: {}", location.getCloudStatus(), e);
            recordAnalytics(analyticsReporter, location, "download-v1", dataUnit.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, location.getCloudStatus(), executionIndex);
        } catch (Exception e) {
            e.printStackTrace();
            Duration duration = analyticsReporter.toDuration(startTime);
            systemLogger.error("DOWNLOAD METADATA V1 CLOUD OPERATION - SERVICE DOWN :: {}", location.getCloudStatus(), e);
            // A StorageCloudException keeps its type through fromCloudExceptionType. Other
            // exceptions become SERVICE_DOWN in analytics and FAIL in the response.
            recordAnalytics(analyticsReporter, location, "download-v1", dataUnit.getObjectName(), 0, duration, "FAIL", e instanceof StorageCloudException ? ((StorageCloudException) e).getExceptionType().name() : "SERVICE_DOWN");
            return new StorageResponse(e instanceof StorageCloudException ? ResponseType.fromCloudExceptionType(((StorageCloudException) e).getExceptionType()) : ResponseType.FAIL, location.getCloudStatus(), executionIndex);
        }
    }
}
