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
import io.zalnetia.objectStorage.cloudObjects.WriterStamp;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.time.Duration;
import java.util.Objects;

/**
 * Uploads the serialised WriterStamp with caching on. Unlike the other uploads, it may write to
 * both connections.
 */
public class UploadNextInodeNumOperation extends BaseOperation {
    private final WriterStamp inodeSource;

    public UploadNextInodeNumOperation(final StorageOperation context,
                                        final LockManager primaryConnection,
                                        final LockManager secondaryConnection,
                                        final int executionIndex,
                                        final int attemptIndex,
                                        final WriterStamp inodeSource) {
        super(context, primaryConnection, secondaryConnection, executionIndex, attemptIndex);
        // A null source fails here rather than when the upload runs.
        this.inodeSource = Objects.requireNonNull(inodeSource);
    }

    @Override
    public Operation retry(int attemptIndex) {
        return new UploadNextInodeNumOperation(context, primaryConnection, secondaryConnection,
                executionIndex, attemptIndex, inodeSource);
    }

    @Override
    public StorageResponse createMessage(DataUnit settings, AnalyticsReporter reporter) {
        // The secondary connection is tried first; the primary is used only when that response asks for it
        if (secondaryConnection != null) {
            final var response = executeUpload(settings, reporter, secondaryConnection);
            // Only a not-exist response from the secondary sends the write on to the primary. OK
            // and every other failure are returned from the secondary.
            if (!response.isNotExist())
                return response;
        }

        return executeUpload(settings, reporter, primaryConnection);
    }

    /**
     * This method is public, so it can be called for a single connection, bypassing the fallback
     * in createMessage.
     */
    public StorageResponse executeUpload(DataUnit settings, AnalyticsReporter reporter, LockManager lockManager) {
        final var now = reporter.now();
        // Connectivity is checked before serialising, so an offline call does no other work.
        if (!ConnectionMonitor.isConnected()) {
            final var duration = reporter.toDuration(now);
            recordAnalytics(reporter, lockManager, "upload-next-inode-num",
                    settings.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, lockManager.getCloudStatus(), executionIndex);
        }

        try {
            final var accountConfig = settings.resolveCloudConfig(lockManager.getCloudStatus(), executionIndex);
            // Serialisation happens inside the try, so a toBytes failure comes back as a FAIL
            // response.
            final var metadataBytes = inodeSource.toBytes();
            // The container is getMetadataFolder only when the config is enabled and the settings are
            // flagged; otherwise it is getName.
            final var container = accountConfig.getEnabled() && settings.isFlagged()
                    ? accountConfig.getMetadataFolder()
                    : accountConfig.getName();

            lockManager.storeMetadata(new CloudClientBuilder(accountConfig)
                    .withContainer(container)
                    .withObjectName(settings.getObjectName())
                    .withCacheEnabled(true)
                    .withData(metadataBytes));

            // Measured after storeMetadata returns. Success records the serialised length; failure
            // records 0.
            final var duration = reporter.toDuration(now);
            recordAnalytics(reporter, lockManager, "upload-next-inode-num",
                    settings.getObjectName(), metadataBytes.length, duration, "OK", "-");

            return new StorageResponse(ResponseType.OK, lockManager.getCloudStatus(), executionIndex);
        } catch (StorageCloudException e) {
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD NEXT-INODE-NUM CLOUD OPERATION - SERVICE DOWN :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-next-inode-num",
                    settings.getObjectName(), 0, duration, "FAIL", e.getExceptionType().name());
            // The cloud exception type sets both the analytics reason and the response type.
            return new StorageResponse(ResponseType.fromCloudExceptionType(e.getExceptionType()),
                    lockManager.getCloudStatus(), executionIndex);
        } catch (StorageException2 e) {
            e.printStackTrace();
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD NEXT-INODE-NUM CLOUD OPERATION - ACCESS DENIED :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-next-inode-num",
                    settings.getObjectName(), 0, duration, "FAIL", "ACCESS_DENIED");
            return new StorageResponse(ResponseType.ACCESS_DENIED, lockManager.getCloudStatus(), executionIndex);
        } catch (StorageFaultException e) {
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD NEXT-INODE-NUM CLOUD OPERATION - NO CONNECTION :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-next-inode-num",
                    settings.getObjectName(), 0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, lockManager.getCloudStatus(), executionIndex);
        } catch (Exception e) {
            e.printStackTrace();
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD NEXT-INODE-NUM CLOUD OPERATION - OTHER EXCEPTION :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-next-inode-num",
                    settings.getObjectName(), 0, duration, "FAIL", "EXCEPTION");
            return new StorageResponse(ResponseType.FAIL, lockManager.getCloudStatus(), executionIndex);
        }
    }
}
