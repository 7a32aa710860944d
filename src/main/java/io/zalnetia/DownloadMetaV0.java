/*
 * Downloads a legacy metadata-v0 object, parses it, refuses serializations newer than this code
 * can read, and checks its signature and its writer before returning it. createMessage asks the
 * secondary connection first and goes to the primary only when the secondary reports the object as
 * not existing. downloadFromCloud fetches the bytes and parses them with
 * LegacyCloudObject.fromBytes. It then unlocks them with the data unit's key pair or secret key
 * and checks the writer against the data unit's public keys. A verified object may be copied to a
 * ".backup" object before OK is returned with the parsed metadata. Errors come back as
 * StorageResponse values.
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

import static io.zalnetia.common.Loggers.systemLogger;

/**
 * Operation for downloading a legacy (metadata-v0) metadata object
 */
public class DownloadMetaV0 extends BaseOperation {

    /**
     * No legacy object is passed in, because the metadata is itself what this operation downloads
     * and parses.
     */
    public DownloadMetaV0(StorageOperation context, LockManager primaryConnection, LockManager secondaryConnection, int executionIndex, int retryCounter) {
        super(context, primaryConnection, secondaryConnection, executionIndex, retryCounter);
    }

    @Override
    public Operation retry(int retryCounter) {
        // Keeps the context, connections and execution index; only the retry counter changes.
        return new DownloadMetaV0(context, primaryConnection, secondaryConnection, executionIndex, retryCounter);
    }

    @Override
    public StorageResponse createMessage(DataUnit dataUnit, AnalyticsReporter analyticsReporter) {
        // Any secondary answer other than not-existing is final. For example, a FAIL from the
        // secondary is returned even if the primary holds a valid copy.
        if (secondaryConnection != null) {
            StorageResponse response = downloadFromCloud(dataUnit, analyticsReporter, secondaryConnection);
            if (!response.isNotExist()) {
                return response;
            }
        }

        return downloadFromCloud(dataUnit, analyticsReporter, primaryConnection);
    }


    private StorageResponse downloadFromCloud(DataUnit dataUnit, AnalyticsReporter analyticsReporter, LockManager location) {
        // Taken before the connectivity check so that the no-connection path also has a duration
        // to record.
        var startTime = analyticsReporter.now();
        // When offline, no cloud call is made and NO_CONNECTION is recorded with 0 bytes.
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
            // Config is resolved by this location's cloud status and the execution index.
            BaseStorageConfig cloudConfig = dataUnit.findConfig(location.getCloudStatus(), executionIndex);
            // The key comes from getMetadataFolder only when the config is enabled and the data unit is
            // flagged; otherwise getName is used. The backup request below repeats the same
            // choice.
            String container = (cloudConfig.getEnabled() && dataUnit.isFlagged()) ? cloudConfig.getMetadataFolder() : cloudConfig.getName();

            var request = new CloudClientBuilder(cloudConfig)
                    .withContainer(container)
                    .withObjectName(dataUnit.getObjectName())
                    .withCacheEnabled(true);


            // A null result means absent at this location. The else branch below turns it into
            // NOT_EXIST without an analytics record.
            var bytes = location.getData(request);

            Duration duration = analyticsReporter.toDuration(startTime);

            if (bytes != null) {
                // fromBytes reports a parse failure by returning null, which is recorded as
                // INVALID_SIGNATURE together with the byte length.
                LegacyCloudObject obj = LegacyCloudObject.fromBytes(bytes);

                if (obj == null) {
                    recordAnalytics(analyticsReporter, location, "download-v0", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "INVALID_SIGNATURE");
                    return new StorageResponse(ResponseType.FAIL, location.getCloudStatus(), executionIndex)
                            .setContext(this);
                }
                // A serialization newer than this code understands gives OUTDATED_SERIALIZATION.
                // No analytics are recorded on this path.
                if (obj.isFutureVersion()) {
                    return new StorageResponse(ResponseType.OUTDATED_SERIALIZATION, location.getCloudStatus(), executionIndex)
                            .setContext(this);
                }

                // The key pair is tried before the secret key. With neither present,
                // validSignature stays false and the object ends as FAIL / INVALID_SIGNATURE.
                boolean validSignature = false;
                if (dataUnit.getKeyPair() != null) {
                    validSignature = obj.unlockWithKeyPair(dataUnit.getKeyPair());
                } else if (dataUnit.getSecretKey() != null) {
                    validSignature = obj.unlockWithSecret(dataUnit.getSecretKey());
                }

                // A correct signature is still refused when isAuthorized rejects the data unit's
                // public keys. The object then takes the same FAIL path as a bad signature, with
                // an extra security log line that names the account.
                if (validSignature && !obj.isAuthorized(dataUnit.getPublicKeys())) {
                    systemLogger.error("SECURITY :: UNTRUSTED METADATA V0 - its writer's key isn't the one the platform lists :: {} [namespace: {}]", location.getCloudStatus(), dataUnit.getAccountName());
                    validSignature = false;
                }

                if (validSignature) {

                    // The backup is written only after verification, so only checked bytes are
                    // copied to objectName + ".backup". An error here replaces the result with an
                    // error response recorded under "upload-backup-meta".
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
                            // An access failure on the backup becomes ACCESS_DENIED.
                            e.printStackTrace();
                            Duration dup = analyticsReporter.toDuration(startTime);
                            recordAnalytics(analyticsReporter, location, "upload-backup-meta", dataUnit.getObjectName(), 0, dup, "FAIL", "ACCESS_DENIED");
                            return new StorageResponse(ResponseType.ACCESS_DENIED, location.getCloudStatus(), executionIndex)
                                    .setContext(this);
                        } catch (StorageFaultException e) {
                            // A fault on the backup becomes NO_CONNECTION.
                            Duration dup = analyticsReporter.toDuration(startTime);
                            recordAnalytics(analyticsReporter, location, "upload-backup-meta", dataUnit.getObjectName(), 0, dup, "FAIL", "NO_CONNECTION");
                            return new StorageResponse(ResponseType.NO_CONNECTION, location.getCloudStatus(), executionIndex)
                                    .setContext(this);
                        } catch (Exception e) {
                            // A StorageCloudException keeps its own type; any other error is
                            // recorded as SERVICE_DOWN and returned as FAIL.
                            e.printStackTrace();
                            Duration dup = analyticsReporter.toDuration(startTime);
                            recordAnalytics(analyticsReporter, location, "upload-backup-meta", dataUnit.getObjectName(), 0, dup, "FAIL", e instanceof StorageCloudException ? ((StorageCloudException) e).getExceptionType().name() : "SERVICE_DOWN");
                            return new StorageResponse(e instanceof StorageCloudException ? ResponseType.fromCloudExceptionType(((StorageCloudException) e).getExceptionType()) : ResponseType.FAIL, location.getCloudStatus(), executionIndex)
                                    .setContext(this);
                        }
                    }

                    // The duration stops at the fetch, so backup time is not counted.
                    recordAnalytics(analyticsReporter, location, "download-v0", dataUnit.getObjectName(), bytes.length, duration, "OK", "-");
                    // The OK response carries the parsed object through setMetadataV0; the raw
                    // bytes are not attached.
                    return new StorageResponse(ResponseType.OK, location.getCloudStatus(), executionIndex)
                            .setMetadataV0(obj)
                            .setContext(this);
                }
                // Reached only when the signature or writer check failed. Control leaves the
                // if/else and reaches the FAIL response below.
                System.out.println("======= SIGNATURE FAIL ========");
            } else {
                return new StorageResponse(ResponseType.NOT_EXIST, location.getCloudStatus(), executionIndex)
                        .setContext(this);
            }
            // bytes is non-null here, because the null case already returned in the else branch.
            recordAnalytics(analyticsReporter, location, "download-v0", dataUnit.getObjectName(), bytes.length, duration, "FAIL", "INVALID_SIGNATURE");
            return new StorageResponse(ResponseType.FAIL, location.getCloudStatus(), executionIndex)
                    .setContext(this);
        } catch (StorageException2 e) {
            // These handlers cover the fetch, the parse and the checks. Backup errors are caught
            // by the inner handlers first and never reach these.
            e.printStackTrace();
            Duration duration = analyticsReporter.toDuration(startTime);
            systemLogger.error("DOWNLOAD METADATA V0 CLOUD OPERATION - ACCESS DENIED :: {}", location.getCloudStatus(), e);
            recordAnalytics(analyticsReporter, location, "download-v0", dataUnit.getObjectName(), 0, duration, "FAIL", "ACCESS_DENIED");
            return new StorageResponse(ResponseType.ACCESS_DENIED, location.getCloudStatus(), executionIndex)
                    .setContext(this);
        } catch (StorageFaultException e) {
            systemLogger.error("DOWNLOAD METADATA V0 CLOUD OPERATION - NO CONNECTION :: {}", location.getCloudStatus(), e);
            Duration duration = analyticsReporter.toDuration(startTime);
            recordAnalytics(analyticsReporter, location, "download-v0", dataUnit.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, location.getCloudStatus(), executionIndex)
                    .setContext(this);
        } catch (Exception e) {
            e.printStackTrace();
            systemLogger.error("DOWNLOAD METADATA V0 CLOUD OPERATION - SERVICE DOWN :: {}", location.getCloudStatus(), e);
            Duration duration = analyticsReporter.toDuration(startTime);
            // A StorageCloudException caught here keeps its type through fromCloudExceptionType.
            // Other exceptions become SERVICE_DOWN in analytics and FAIL in the response.
            recordAnalytics(analyticsReporter, location, "download-v0", dataUnit.getObjectName(), 0, duration, "FAIL", e instanceof StorageCloudException ? ((StorageCloudException) e).getExceptionType().name() : "SERVICE_DOWN");
            return new StorageResponse(e instanceof StorageCloudException ? ResponseType.fromCloudExceptionType(((StorageCloudException) e).getExceptionType()) : ResponseType.FAIL, location.getCloudStatus(), executionIndex)
                    .setContext(this);
        }
    }
}
