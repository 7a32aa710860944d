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
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.time.Duration;

/**
 * Uploads one fragment through a single connection. Unlike the data upload, it has no throttling,
 * timer or root path, and its responses carry no attempt count.
 */
public class UploadFragmentCloudOperation extends BaseOperation {
    private final byte[] fragment;

    public UploadFragmentCloudOperation(final StorageOperation context,
                                    final LockManager primaryConnection,
                                    final LockManager secondaryConnection,
                                    final int executionIndex,
                                    final int attemptIndex,
                                    final byte[] fragment) {
        super(context, primaryConnection, secondaryConnection, executionIndex, attemptIndex);
        this.fragment = fragment;
    }

    @Override
    public Operation retry(int attemptIndex) {
        return new UploadFragmentCloudOperation(context, primaryConnection, secondaryConnection,
                executionIndex, attemptIndex, fragment);
    }

    @Override
    public StorageResponse createMessage(DataUnit settings, AnalyticsReporter reporter) {
        // The secondary is used when present, otherwise the primary. There is no fallback after a
        // secondary failure.
        if (secondaryConnection != null)
            return runUpload(settings, reporter, secondaryConnection);
        else
            return runUpload(settings, reporter, primaryConnection);
    }

    private StorageResponse runUpload(DataUnit settings, AnalyticsReporter reporter, LockManager lockManager) {
        final var now = reporter.now();
        // Connectivity is checked before the config is resolved, so an offline call never resolves
        // it and never touches the cloud.
        if (!ConnectionMonitor.isConnected()) {
            final var duration = reporter.toDuration(now);
            recordAnalytics(reporter, lockManager, "upload-fragment", settings.getObjectName(),
                    0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, lockManager.getCloudStatus(), executionIndex);
        }

        try {
            // The config is resolved inside the try, so a failure here becomes a mapped failure
            // response instead of escaping.
            final var accountConfig = settings.resolveCloudConfig(lockManager.getCloudStatus(), executionIndex);
            final CloudClientBuilder clientBuilder;

            // The secret is getMetadataFolder only when the config is enabled and the settings are
            // flagged. The cache is enabled whenever the settings are flagged, whatever the config
            // says.
            if(accountConfig.getEnabled() && settings.isFlagged())
                clientBuilder = new CloudClientBuilder(accountConfig)
                        .withContainer(accountConfig.getMetadataFolder())
                        .withObjectName(settings.getObjectName())
                        .withData(fragment)
                        .withCacheEnabled(true);
            else if(settings.isFlagged())
                clientBuilder = new CloudClientBuilder(accountConfig)
                        .withContainer(accountConfig.getName())
                        .withObjectName(settings.getObjectName())
                        .withData(fragment)
                        .withCacheEnabled(true);
            else
                clientBuilder = new CloudClientBuilder(accountConfig)
                        .withContainer(accountConfig.getName())
                        .withObjectName(settings.getObjectName())
                        .withData(fragment);

            lockManager.storeMetadata(clientBuilder);
            // Duration is taken after storeMetadata returns, so it covers the upload. Only success
            // records the fragment length; failures record 0.
            final var duration = reporter.toDuration(now);
            recordAnalytics(reporter, lockManager, "upload-fragment", settings.getObjectName(),
                    fragment.length, duration, "OK", "-");

            return new StorageResponse(ResponseType.OK, lockManager.getCloudStatus(), executionIndex);
        } catch (StorageCloudException e) {
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD FRAGMENT CLOUD OPERATION - CLOUD ERROR ({}) :: {}",
                    e.getExceptionType(), lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-fragment", settings.getObjectName(),
                    0, duration, "FAIL", e.getExceptionType().name());
            return new StorageResponse(ResponseType.fromCloudExceptionType(e.getExceptionType()),
                    lockManager.getCloudStatus(), executionIndex);
        } catch (StorageException2 e) {
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD FRAGMENT CLOUD OPERATION - ACCESS DENIED :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-fragment", settings.getObjectName(),
                    0, duration, "FAIL", "ACCESS_DENIED");
            return new StorageResponse(ResponseType.ACCESS_DENIED, lockManager.getCloudStatus(), executionIndex);
        } catch (StorageFaultException e) {
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD FRAGMENT CLOUD OPERATION - NO CONNECTION :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-fragment", settings.getObjectName(),
                    0, duration, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, lockManager.getCloudStatus(), executionIndex);
        } catch (Exception e) {
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD FRAGMENT CLOUD OPERATION - OTHER EXCEPTION :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-fragment", settings.getObjectName(),
                    0, duration, "FAIL", "EXCEPTION");
            return new StorageResponse(ResponseType.FAIL, lockManager.getCloudStatus(), executionIndex);
        }
    }
}
