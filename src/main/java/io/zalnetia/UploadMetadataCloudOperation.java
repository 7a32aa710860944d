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
import io.zalnetia.objectStorage.cloudObjects.ObjectHeader2;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.time.Duration;
import java.util.Objects;

/**
 * Serialises an ObjectHeader2 and uploads it through one connection, with caching always on.
 */
public class UploadMetadataCloudOperation extends BaseOperation {
    private final ObjectHeader2 metadata;

    public UploadMetadataCloudOperation(final StorageOperation context,
                                    final LockManager primaryConnection,
                                    final LockManager secondaryConnection,
                                    final int executionIndex,
                                    final int attemptIndex,
                                    final ObjectHeader2 metadata) {
        super(context, primaryConnection, secondaryConnection, executionIndex, attemptIndex);
        context.getSettings();
        // A null header fails here at construction, not later when the upload runs.
        this.metadata = Objects.requireNonNull(metadata);
    }

    @Override
    public Operation retry(int attemptIndex) {
        return new UploadMetadataCloudOperation(context, primaryConnection, secondaryConnection,
                executionIndex, attemptIndex, metadata);
    }

    @Override
    public StorageResponse createMessage(DataUnit settings, AnalyticsReporter reporter) {
        // The secondary is used when present, otherwise the primary. A secondary failure is
        // returned as it is.
        if (secondaryConnection != null)
            return runUpload(settings, reporter, secondaryConnection);
        else
            return runUpload(settings, reporter, primaryConnection);
    }

    private StorageResponse runUpload(DataUnit settings, AnalyticsReporter reporter, LockManager lockManager) {
        final var now = reporter.now();
        if (!ConnectionMonitor.isConnected()) {
            final var duration = reporter.toDuration(now);
            recordAnalytics(reporter, lockManager, "upload-meta", settings.getObjectName(),
                    0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, lockManager.getCloudStatus(), executionIndex);
        }

        try {
            final var accountConfig = settings.resolveCloudConfig(lockManager.getCloudStatus(), executionIndex);

            // Serialisation happens inside the try, so a toBytes failure is reported as a FAIL
            // response. These same bytes are both sent and counted.
            final var data = metadata.toBytes();

            // The container is getMetadataFolder only when the config is enabled and the settings are
            // flagged. Every other combination uses getName.
            final var container = accountConfig.getEnabled() && settings.isFlagged()
                    ? accountConfig.getMetadataFolder()
                    : accountConfig.getName();
            // The cache is enabled regardless of the flag, unlike in the fragment and data
            // uploads.
            lockManager.storeMetadata(new CloudClientBuilder(accountConfig)
                    .withContainer(container)
                    .withObjectName(settings.getObjectName())
                    .withCacheEnabled(true)
                    .withData(data));

            // Elapsed time is taken after the store completes. Failures record 0 bytes.
            final var duration = reporter.toDuration(now);
            recordAnalytics(reporter, lockManager, "upload-meta", settings.getObjectName(),
                    data.length, duration, "OK", "-");

            return new StorageResponse(ResponseType.OK, lockManager.getCloudStatus(), executionIndex);
        } catch (StorageCloudException e) {
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD METADATA CLOUD OPERATION - CLOUD ERROR ({}) :: {}",
                    e.getExceptionType(), lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-meta", settings.getObjectName(),
                    0, duration, "FAIL", e.getExceptionType().name());
            return new StorageResponse(ResponseType.fromCloudExceptionType(e.getExceptionType()),
                    lockManager.getCloudStatus(), executionIndex);
        } catch (StorageException2 e) {
            e.printStackTrace();
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD METADATA CLOUD OPERATION - ACCESS DENIED :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-meta", settings.getObjectName(),
                    0, duration, "FAIL", "ACCESS_DENIED");
            return new StorageResponse(ResponseType.ACCESS_DENIED, lockManager.getCloudStatus(), executionIndex);
        } catch (StorageFaultException e) {
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD METADATA CLOUD OPERATION - NO CONNECTION :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-meta", settings.getObjectName(),
                    0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, lockManager.getCloudStatus(), executionIndex);
        } catch (Exception e) {
            e.printStackTrace();
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD METADATA CLOUD OPERATION - OTHER EXCEPTION :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-meta", settings.getObjectName(),
                    0, duration, "FAIL", "EXCEPTION");
            return new StorageResponse(ResponseType.FAIL, lockManager.getCloudStatus(), executionIndex);
        }
    }
}
