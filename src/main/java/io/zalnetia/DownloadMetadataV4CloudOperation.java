/*
 * Downloads one cloud's copy of a version-4 metadata object, parses it as an ObjectHeader2, checks
 * its format version and signature verdict, and reports a StorageResponse for the coordinator.
 * createMessage tries the secondary connection first and uses the primary only when the secondary
 * returns NOT_EXIST. doWork maps each verdict to a response. An unknown signer is resolved through
 * the work unit's MetadataSignerTracker, which can make the response SIGNER_PENDING instead of
 * FAIL. No backup copy is written for this version.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.general.volumes.MetadataSignerTracker;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.AnalyticsReporter;
import io.zalnetia.objectStorage.client.BaseOperation;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.Operation;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.messages.ResponseType;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.cloudObjects.ObjectHeader2;
import io.zalnetia.objectStorage.cloudObjects.SignatureVerdict;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.time.Duration;

/**
 * Per-cloud worker for one cloud position of a version-4 metadata download, holding the client and
 * replacement client that DownloadMetadataV4Operation assigned to it.
 */
public class DownloadMetadataV4CloudOperation extends BaseOperation {

    public DownloadMetadataV4CloudOperation(StorageOperation context, LockManager primaryConnection, LockManager secondaryConnection, int executionIndex, int retryIndex) {
        super(context, primaryConnection, secondaryConnection, executionIndex, retryIndex);
    }

    @Override
    public Operation retry(int retryIndex) {
        // The new attempt reuses the same connections and executionIndex; only retryIndex is new.
        return new DownloadMetadataV4CloudOperation(context, primaryConnection, secondaryConnection, executionIndex, retryIndex);
    }

    @Override
    public StorageResponse createMessage(DataUnit work, AnalyticsReporter reporter) {
        // Try the secondary lock first; fall back to the primary when the object isn't there
        if (this.secondaryConnection != null) {
            // Apart from NOT_EXIST, every secondary result, errors included, is final; the primary
            // is read only when the secondary has no copy.
            StorageResponse resp = doWork(work, reporter, this.secondaryConnection);
            if (!resp.isNotExist()) {
                return resp;
            }
        }

        return doWork(work, reporter, this.primaryConnection);
    }

    /**
     * Performs one read through the given connection and turns every outcome, including caught
     * exceptions, into a response tagged with its cloud status and executionIndex. Missing data
     * gives NOT_EXIST, a pending signer gives SIGNER_PENDING, and unparsable or unverified data
     * gives FAIL.
     */
    private StorageResponse doWork(DataUnit work, AnalyticsReporter reporter, LockManager lock) {

        long startTime = reporter.now();

        // Without connectivity, no request is sent and NO_CONNECTION is recorded with size 0.
        if (ConnectionMonitor.isConnected()) {
            try {
                byte[] data;

                BaseStorageConfig storageConfig = work.findStorageConfig(lock.getCloudStatus(), executionIndex);

                // The metadata folder is used only when the config is enabled and the work unit is flagged;
                // otherwise the config name is used.
                String container = (!storageConfig.getEnabled() || !work.isFlagged()) ? storageConfig.getName() : storageConfig.getMetadataFolder();

                data = lock.getData(new CloudClientBuilder(storageConfig)
                        .withContainer(container)
                        .withObjectName(work.getObjectName())
                        .withCacheEnabled(true));

                // Taken right after the read and not updated later, so the analytics exclude
                // parsing and verification time.
                Duration elapsed = reporter.toDuration(startTime);
                if (data != null) {
                    ObjectHeader2 header = ObjectHeader2.fromBytes(data);
                    if (header != null) {
                        // Too-old headers request an upgrade and too-new ones report outdated
                        // serialization, both before any signature work.
                        if (header.isTooOld()) {
                            recordAnalytics(reporter, lock, "download-v4", work.getObjectName(), data.length, elapsed, "FAIL", "META_MIGRATION_REQUIRED");
                            return new StorageResponse(ResponseType.META_UPGRADE_REQUIRED, lock.getCloudStatus(), executionIndex);
                        } else if (header.isTooNew()) {
                            recordAnalytics(reporter, lock, "download-v4", work.getObjectName(), data.length, elapsed, "FAIL", "OUTDATED_SERIALIZATION");
                            return new StorageResponse(ResponseType.OUTDATED_SERIALIZATION, lock.getCloudStatus(), executionIndex);
                        } else {
                            // The key pair, secret key and listed public keys all go to verify in
                            // one call, and only a VERIFIED verdict counts as success.
                            SignatureVerdict signatureVerdict = header.verify(work.getKeyPair(), work.getSecretKey(), work.getPublicKeys());

                            boolean verified = signatureVerdict == SignatureVerdict.VERIFIED;

                            if (signatureVerdict == SignatureVerdict.UNKNOWN_SIGNER) {
                                MetadataSignerTracker tracker = work.getSignerTracker();
                                // Without a tracker, an unknown signer is treated as UNTRUSTED;
                                // with one, the tracker inspects the raw bytes for this account.
                                MetadataSignerTracker.UnknownSignerStatus st = tracker == null
                                        ? MetadataSignerTracker.UnknownSignerStatus.UNTRUSTED
                                        : tracker.resolveUnknownSigner(work.getAccountName(), data);

                                // A pending signer returns SIGNER_PENDING instead of FAIL; the
                                // coordinator counts these separately and can report them instead
                                // of retrying.
                                if (st == MetadataSignerTracker.UnknownSignerStatus.PENDING) {
                                    Loggers.systemLogger.warn("DOWNLOAD METADATA V4 CLOUD OPERATION - SIGNER NOT KNOWN YET, PENDING SESSION REFETCH :: {} [namespace: {}]",
                                            lock.getCloudStatus(), work.getAccountName());
                                    recordAnalytics(reporter, lock, "download-v4", work.getObjectName(), data.length, elapsed,
                                            "FAIL", "SIGNER_PENDING");
                                    return new StorageResponse(ResponseType.SIGNER_PENDING, lock.getCloudStatus(), executionIndex);
                                } else {
                                    // A non-pending unknown signer is only logged here; verified
                                    // is already false, so control continues to the FAIL branch.
                                    Loggers.systemLogger.error("SECURITY :: UNTRUSTED METADATA - the platform's key for its writer doesn't verify it :: {} [namespace: {}, {}]",
                                            lock.getCloudStatus(), work.getAccountName(), header.describe());
                                }
                            }

                            // Every verdict other than VERIFIED, unless resolved as pending above,
                            // ends in FAIL with INVALID_SIGNATURE.
                            if (verified) {
                                recordAnalytics(reporter, lock, "download-v4", work.getObjectName(), data.length, elapsed, "OK", "-");
                                return new StorageResponse(ResponseType.OK, lock.getCloudStatus(), executionIndex).setMetadataV4(header);
                           } else {
                                System.out.println("======= SIGNATURE FAIL ========");
                                recordAnalytics(reporter, lock, "download-v4", work.getObjectName(), data.length, elapsed, "FAIL", "INVALID_SIGNATURE");
                                return new StorageResponse(ResponseType.FAIL, lock.getCloudStatus(), executionIndex);
                            }
                        }
                    } else {
                        // Bytes ObjectHeader2.fromBytes cannot parse are reported exactly like a
                        // failed signature.
                        recordAnalytics(reporter, lock, "download-v4", work.getObjectName(), data.length, elapsed, "FAIL", "INVALID_SIGNATURE");
                        return new StorageResponse(ResponseType.FAIL, lock.getCloudStatus(), executionIndex);
                    }
                } else {
                    // No analytics are recorded for a missing object; this NOT_EXIST triggers the
                    // fallback in createMessage.
                    return new StorageResponse(ResponseType.NOT_EXIST, lock.getCloudStatus(), executionIndex);
                }
            } catch (StorageException2 es) {
                // StorageException2 maps to ACCESS_DENIED and StorageFaultException to
                // NO_CONNECTION; both handlers must stay ahead of the general Exception handler,
                // which maps a StorageCloudException's type or falls back to FAIL.
                Duration elapsed = reporter.toDuration(startTime);
                Loggers.systemLogger.error("DOWNLOAD METADATA V4 CLOUD OPERATION - ACCESS DENIED :: {}", lock.getCloudStatus(), es);
                recordAnalytics(reporter, lock, "download-v4", work.getObjectName(), 0, elapsed, "FAIL", "ACCESS_DENIED");
                return new StorageResponse(ResponseType.ACCESS_DENIED, lock.getCloudStatus(), executionIndex);
            } catch (StorageFaultException ef) {
                Duration elapsed = reporter.toDuration(startTime);
                Loggers.systemLogger.error("DOWNLOAD METADATA V4 CLOUD OPERATION - NO CONNECTION :: {}", lock.getCloudStatus(), ef);
                recordAnalytics(reporter, lock, "download-v4", work.getObjectName(), 0, elapsed, "FAIL", "NO_CONNECTION");
                return new StorageResponse(ResponseType.NO_CONNECTION, lock.getCloudStatus(), executionIndex);
            } catch (Exception ex) {
                Duration elapsed = reporter.toDuration(startTime);
                Loggers.systemLogger.error("DOWNLOAD METADATA V4 CLOUD OPERATION - SERVICE DOWN :: {}", lock.getCloudStatus(), ex);
                recordAnalytics(reporter, lock, "download-v4", work.getObjectName(), 0, elapsed, "FAIL", ex instanceof StorageCloudException ? ((StorageCloudException) ex).getExceptionType().name() : "SERVICE_DOWN");
                if (ex instanceof StorageCloudException) {
                    return new StorageResponse(ResponseType.fromCloudExceptionType(((StorageCloudException) ex).getExceptionType()), lock.getCloudStatus(), executionIndex);
                } else {
                    return new StorageResponse(ResponseType.FAIL, lock.getCloudStatus(), executionIndex);
                }
            }
        } else {
            Duration elapsed = reporter.toDuration(startTime);
            recordAnalytics(reporter, lock, "download-v4", work.getObjectName(), 0, elapsed, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, lock.getCloudStatus(), executionIndex);
        }
    }
}
