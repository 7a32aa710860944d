/*
 * Downloads one cloud's copy of a version-3 metadata object, parses it into an ObjectHeader,
 * checks its format version and unlocks it with the caller's keys, and reports the outcome as a
 * StorageResponse. createMessage reads through the secondary connection first and falls back to
 * the primary only on NOT_EXIST. doWork handles the download, checks, optional backup copy and
 * analytics, and maps each exception class to a response type. retry rebuilds the same worker with
 * a new retry index.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.AnalyticsReporter;
import io.zalnetia.objectStorage.client.BaseOperation;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.ObjectStorageCodec;
import io.zalnetia.objectStorage.client.Operation;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.messages.ResponseType;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.cloudObjects.ObjectHeader;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.time.Duration;

/**
 * Per-cloud worker for one cloud position (executionIndex) of a version-3 metadata download,
 * holding the connections that DownloadMetadataV3Operation assigned to that position.
 */
public class DownloadMetadataV3CloudOperation extends BaseOperation {

    public DownloadMetadataV3CloudOperation(StorageOperation context, LockManager primaryConnection, LockManager secondaryConnection, int executionIndex, int retryIndex) {
        super(context, primaryConnection, secondaryConnection, executionIndex, retryIndex);
    }

    @Override
    public Operation retry(int retryIndex) {
        // The retried worker keeps the same connections and executionIndex, so it reads the same
        // cloud position again; only retryIndex changes.
        return new DownloadMetadataV3CloudOperation(context, primaryConnection, secondaryConnection, executionIndex, retryIndex);
    }

    @Override
    public StorageResponse createMessage(DataUnit work, AnalyticsReporter reporter) {

        // Try the secondary lock first; fall back to the primary when the object isn't there
        if (this.secondaryConnection != null) {
            // Errors and access denials from the secondary are returned directly; only a NOT_EXIST
            // result sends the read on to the primary connection.
            StorageResponse resp = doWork(work, reporter, this.secondaryConnection);
            if (!resp.isNotExist()) {
                return resp;
            }
        }

        return doWork(work, reporter, this.primaryConnection);
    }

    /**
     * Performs one read through the given connection and converts every outcome, including caught
     * exceptions, into a response tagged with the connection's cloud status and executionIndex.
     * Missing data gives NOT_EXIST, unreadable data or failed unlocking gives FAIL, and a version
     * mismatch gives META_UPGRADE_REQUIRED or OUTDATED_SERIALIZATION.
     */
    private StorageResponse doWork(DataUnit work, AnalyticsReporter reporter, LockManager lock) {

        long startTime = reporter.now();

        // Offline clients skip the cloud call entirely and report NO_CONNECTION with a size of 0.
        if (ConnectionMonitor.isConnected()) {
            try {
                byte[] data;

                // The lookup uses this connection's own cloud status together with executionIndex,
                // so the secondary and primary passes resolve their configs separately.
                BaseStorageConfig storageConfig = work.findStorageConfig(lock.getCloudStatus(), executionIndex);

                // The metadata folder is used only when the config is enabled and the work unit is flagged;
                // otherwise the config name is used.
                String container = (!storageConfig.getEnabled() || !work.isFlagged()) ? storageConfig.getName() : storageConfig.getMetadataFolder();

                data = lock.getData(new CloudClientBuilder(storageConfig)
                        .withContainer(container)
                        .withObjectName(work.getObjectName())
                        .withCacheEnabled(true));


                // Measured right after the read and not updated on success, so the OK analytics
                // exclude parsing, unlocking and the backup write.
                Duration elapsed = reporter.toDuration(startTime);
                if (data != null) {
                    ObjectHeader header = ObjectHeader.fromBytes(data);

                    if (header != null) {
                        // An older header requests a metadata upgrade, and a newer one reports
                        // outdated serialization; both return before any key is tried.
                        if (header.isOlderVersion()) {
                            recordAnalytics(reporter, lock, "download-v3", work.getObjectName(), data.length, elapsed, "FAIL", "META_MIGRATION_REQUIRED");
                            return new StorageResponse(ResponseType.META_UPGRADE_REQUIRED, lock.getCloudStatus(), executionIndex);
                        } else if (header.isNewerVersion()) {
                            recordAnalytics(reporter, lock, "download-v3", work.getObjectName(), data.length, elapsed, "FAIL", "OUTDATED_SERIALIZATION");
                            return new StorageResponse(ResponseType.OUTDATED_SERIALIZATION, lock.getCloudStatus(), executionIndex);
                        } else {
                            // The key pair is tried first, and the secret key is used only without
                            // a key pair; if both are null, verified stays false and the result is
                            // FAIL.
                            boolean verified = false;
                            if (work.getKeyPair() != null) {
                                verified = header.unlockWithKeyPair(work.getKeyPair());
                            } else if (work.getSecretKey() != null) {
                                verified = header.unlockWithSecretKey(work.getSecretKey());
                            }
                            // Besides verifying, the platform must list THIS writer's key.
                            if (verified && !header.verifyWriterKey(work.getPublicKeys())) {
                                Loggers.systemLogger.error("SECURITY :: UNTRUSTED METADATA V3 - its writer's key isn't the one the platform lists :: {} [namespace: {}]", lock.getCloudStatus(), work.getAccountName());
                                // Forcing verified to false routes an unlocked header from an
                                // unlisted writer into the INVALID_SIGNATURE branch, the same as a
                                // failed unlock.
                                verified = false;
                            }

                            if (verified) {
                                // The backup runs only for a verified header with isFlagValue set;
                                // an exception here replaces the verified result with an error
                                // response.
                                if (work.isFlagValue()) {
                                    //STORE A BACKUP COPY OF THE METADATA
                                    try {
                                        // The prefix is prepended to the object name, e.g. object
                                        // "acct01" is backed up as "backup_meta_v3_acct01".
                                        String bName = ("backup_meta_v3_" + work.getObjectName());
                                        // Same rule as the download, so the backup goes to the
                                        // container the header was read from.
                                        container = (!storageConfig.getEnabled() || !work.isFlagged()) ? storageConfig.getName() : storageConfig.getMetadataFolder();
                                        lock.storeMetadata(new CloudClientBuilder(storageConfig)
                                                .withContainer(container)
                                                .withObjectName(bName)
                                                .withCacheEnabled(true)
                                                .withData(data));
                                        // Runs only after storeMetadata returns normally; a failed
                                        // store skips this save.
                                        ObjectStorageCodec.saveMetaV3(header, work.getAccountName());

                                    } catch (StorageException2 es) {
                                        // The recomputed elapsed includes the backup upload, and
                                        // these analytics use the "upload-backup-meta-v3" label
                                        // with a size of 0.
                                        elapsed = reporter.toDuration(startTime);
                                        Loggers.systemLogger.error("DOWNLOAD METADATA V3 CLOUD OPERATION - ACCESS DENIED :: {}", lock.getCloudStatus(), es);
                                        recordAnalytics(reporter, lock, "upload-backup-meta-v3", work.getObjectName(), 0, elapsed, "FAIL", "ACCESS_DENIED");
                                        return new StorageResponse(ResponseType.ACCESS_DENIED, lock.getCloudStatus(), executionIndex);
                                    } catch (StorageFaultException ef) {
                                        elapsed = reporter.toDuration(startTime);
                                        Loggers.systemLogger.error("DOWNLOAD METADATA V3 CLOUD OPERATION - NO CONNECTION :: {}", lock.getCloudStatus(), ef);
                                        recordAnalytics(reporter, lock, "upload-backup-meta-v3", work.getObjectName(), 0, elapsed, "FAIL", "NO_CONNECTION");
                                        return new StorageResponse(ResponseType.NO_CONNECTION, lock.getCloudStatus(), executionIndex);
                                    } catch (Exception ex) {
                                        elapsed = reporter.toDuration(startTime);
                                        Loggers.systemLogger.error("DOWNLOAD METADATA V3 CLOUD OPERATION - SERVICE DOWN :: {}", lock.getCloudStatus(), ex);
                                        // A StorageCloudException contributes its exception type
                                        // name as the reason and its mapped ResponseType; other
                                        // exceptions record SERVICE_DOWN and return FAIL.
                                        recordAnalytics(reporter, lock, "upload-backup-meta-v3", work.getObjectName(), 0, elapsed, "FAIL", ex instanceof StorageCloudException ? ((StorageCloudException) ex).getExceptionType().name() : "SERVICE_DOWN");
                                        if (ex instanceof StorageCloudException) {
                                            return new StorageResponse(ResponseType.fromCloudExceptionType(((StorageCloudException) ex).getExceptionType()), lock.getCloudStatus(), executionIndex);
                                        } else {
                                            return new StorageResponse(ResponseType.FAIL, lock.getCloudStatus(), executionIndex);
                                        }
                                    }
                                }
                                recordAnalytics(reporter, lock, "download-v3", work.getObjectName(), data.length, elapsed, "OK", "-");
                                // setMetadataV3 attaches the header, which the coordinator
                                // compares by timestamp when building its result.
                                return new StorageResponse(ResponseType.OK, lock.getCloudStatus(), executionIndex).setMetadataV3(header);
                            } else {
                                System.out.println("======= SIGNATURE FAIL ========");
                                // This reason covers a failed unlock, the absence of any key, and
                                // an unlisted writer alike.
                                recordAnalytics(reporter, lock, "download-v3", work.getObjectName(), data.length, elapsed, "FAIL", "INVALID_SIGNATURE");
                                return new StorageResponse(ResponseType.FAIL, lock.getCloudStatus(), executionIndex);
                            }
                        }
                    } else {
                        // Bytes that ObjectHeader.fromBytes cannot parse produce the same FAIL and
                        // INVALID_SIGNATURE reason as a failed unlock.
                        recordAnalytics(reporter, lock, "download-v3", work.getObjectName(), data.length, elapsed, "FAIL", "INVALID_SIGNATURE");
                        return new StorageResponse(ResponseType.FAIL, lock.getCloudStatus(), executionIndex);
                    }
                } else {
                    // A missing object records no analytics, and this NOT_EXIST is what triggers
                    // createMessage's fallback to the primary connection.
                    return new StorageResponse(ResponseType.NOT_EXIST, lock.getCloudStatus(), executionIndex);
                }
            } catch (StorageException2 es) {
                // Handlers are matched in order: StorageException2 maps to ACCESS_DENIED and
                // StorageFaultException to NO_CONNECTION, ahead of the general Exception handler.
                Duration elapsed = reporter.toDuration(startTime);
                Loggers.systemLogger.error("DOWNLOAD METADATA V3 CLOUD OPERATION - ACCESS DENIED :: {}", lock.getCloudStatus(), es);
                recordAnalytics(reporter, lock, "download-v3", work.getObjectName(), 0, elapsed, "FAIL", "ACCESS_DENIED");
                return new StorageResponse(ResponseType.ACCESS_DENIED, lock.getCloudStatus(), executionIndex);
            } catch (StorageFaultException ef) {
                Duration elapsed = reporter.toDuration(startTime);
                Loggers.systemLogger.error("DOWNLOAD METADATA V3 CLOUD OPERATION - NO CONNECTION :: {}", lock.getCloudStatus(), ef);
                recordAnalytics(reporter, lock, "download-v3", work.getObjectName(), 0, elapsed, "FAIL", "NO_CONNECTION");
                return new StorageResponse(ResponseType.NO_CONNECTION, lock.getCloudStatus(), executionIndex);
            } catch (Exception ex) {
                Duration elapsed = reporter.toDuration(startTime);
                Loggers.systemLogger.error("DOWNLOAD METADATA V3 CLOUD OPERATION - SERVICE DOWN :: {}", lock.getCloudStatus(), ex);
                recordAnalytics(reporter, lock, "download-v3", work.getObjectName(), 0, elapsed, "FAIL", ex instanceof StorageCloudException ? ((StorageCloudException) ex).getExceptionType().name() : "SERVICE_DOWN");
                if (ex instanceof StorageCloudException) {
                    return new StorageResponse(ResponseType.fromCloudExceptionType(((StorageCloudException) ex).getExceptionType()), lock.getCloudStatus(), executionIndex);
                } else {
                    return new StorageResponse(ResponseType.FAIL, lock.getCloudStatus(), executionIndex);
                }
            }
        } else {
            Duration elapsed = reporter.toDuration(startTime);
            recordAnalytics(reporter, lock, "download-v3", work.getObjectName(), 0, elapsed, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, lock.getCloudStatus(), executionIndex);
        }
    }
}
