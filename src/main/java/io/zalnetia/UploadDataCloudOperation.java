package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;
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
import java.util.function.BooleanSupplier;

/**
 * Uploads a byte payload through one connection. The upload is throttled by the upload budget,
 * timed under the bandwidth-write analytics type and reported as a StorageResponse.
 */
public class UploadDataCloudOperation extends BaseOperation {
    private static final AnalyticsTypeForVolume analyticsType = AnalyticsTypeForVolume.BANDWIDTH_WRITE;
    private final byte[] data;
    private final BooleanSupplier outdated;

    public UploadDataCloudOperation(final StorageOperation context,
                                final LockManager primaryConnection,
                                final LockManager secondaryConnection,
                                final int executionIndex,
                                final int attemptIndex,
                                final byte[] data,
                                final BooleanSupplier outdated) {
        super(context, primaryConnection, secondaryConnection, executionIndex, attemptIndex);
        this.data = data;
        this.outdated = outdated;
    }

    @Override
    public Operation retry(int attemptIndex) {
        return new UploadDataCloudOperation(context, primaryConnection, secondaryConnection, executionIndex, attemptIndex, data, outdated);
    }

    @Override
    public StorageResponse createMessage(DataUnit settings, AnalyticsReporter reporter) {
        // Only one connection is written: the secondary when present, otherwise the primary. A
        // failure on the secondary is returned with no fallback.
        if (secondaryConnection != null)
            return runUpload(settings, reporter, secondaryConnection);
        else
            return runUpload(settings, reporter, primaryConnection);
    }

    private StorageResponse runUpload(DataUnit settings, AnalyticsReporter reporter, LockManager lockManager) {
        final var now = reporter.now();
        // The config is resolved before the connectivity check so that a NO_CONNECTION response
        // can still carry the max connection count. This call is outside the try, so anything it
        // throws leaves this method.
        final var accountConfig = settings.resolveCloudConfig(lockManager.getCloudStatus(), executionIndex);

        if (!ConnectionMonitor.isConnected()) {
            final var duration = reporter.toDuration(now);
            recordAnalytics(reporter, lockManager, "upload-data", settings.getObjectName(),
                    0, duration, "FAIL", "NO_CONNECTION");
            final var response = new StorageResponse(ResponseType.NO_CONNECTION, lockManager.getCloudStatus(), executionIndex);
            if (accountConfig != null)
                response.setAttempts(accountConfig.getMaxConnections());
            return response;
        }

        // The timer id joins the object name and the execution index: "vol" and 2 give "vol-2".
        // The same id ties startTimer, recordEvent, recordValue and recordFailure to one transfer.
        final var timerId = settings.getObjectName()+ "-" + executionIndex;
        try{
            final CloudClientBuilder clientBuilder;
            // The branches differ only in secret and cache. Enabled and flagged uses getMetadataFolder
            // with cache. Flagged alone uses getName with cache. Otherwise getName is used without
            // cache, and enabled without the flag also lands here.
            if(accountConfig.getEnabled() && settings.isFlagged())
                clientBuilder = new CloudClientBuilder(accountConfig)
                        .withContainer(accountConfig.getMetadataFolder())
                        .withObjectName(settings.getObjectName())
                        .withData(data)
                        .withCacheEnabled(true)
                        .withRootPath(formatFragmentKey(settings.getObjectName(), executionIndex))
                        .withThrottledStreams(new ThrottledStreams(ThrottleControl.uploadBudget(),
                                reporter.startTimer(analyticsType, settings.getAccountName(), timerId)));
            else if(settings.isFlagged())
                clientBuilder = new CloudClientBuilder(accountConfig)
                        .withContainer(accountConfig.getName())
                        .withObjectName(settings.getObjectName())
                        .withData(data)
                        .withCacheEnabled(true)
                        .withRootPath(formatFragmentKey(settings.getObjectName(), executionIndex))
                        .withThrottledStreams(new ThrottledStreams(ThrottleControl.uploadBudget(),
                                reporter.startTimer(analyticsType, settings.getAccountName(), timerId)));
            else
                clientBuilder = new CloudClientBuilder(accountConfig)
                        .withContainer(accountConfig.getName())
                        .withObjectName(settings.getObjectName())
                        .withData(data)
                        .withRootPath(formatFragmentKey(settings.getObjectName(), executionIndex))
                        .withThrottledStreams(new ThrottledStreams(ThrottleControl.uploadBudget(),
                                reporter.startTimer(analyticsType, settings.getAccountName(), timerId)));
            // recordEvent runs only once the builder, and with it the timer, exists. Any failure
            // before this point goes straight to a catch and its recordFailure.
            reporter.recordEvent(analyticsType, settings.getAccountName(), timerId);

            lockManager.storeMetadata(clientBuilder, outdated);

            // The byte count is recorded only after storeMetadata returns, so a failed upload adds
            // no volume.
            reporter.recordValue(analyticsType, settings.getAccountName(), timerId, data.length);

            final var duration = reporter.toDuration(now);
            recordAnalytics(reporter, lockManager, "upload-data", settings.getObjectName(),
                    data.length, duration, "OK", "-");

            return new StorageResponse(ResponseType.OK, lockManager.getCloudStatus(), executionIndex)
                    .setAttempts(accountConfig.getMaxConnections())
                    .setPriority(data.length)
                    .setTimeout(duration);
        } catch (CancelledException e) {
            reporter.recordFailure(analyticsType, settings.getAccountName(), timerId);
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.warn("UPLOAD DATA CLOUD OPERATION - CANCELLED OPERATION :: {}", lockManager.getCloudStatus());
            recordAnalytics(reporter, lockManager, "upload-data", settings.getObjectName(),
                    0, duration, "FAIL", "CANCELLED");
            return new StorageResponse(ResponseType.CANCELLED_OPERATION, lockManager.getCloudStatus(), executionIndex)
                    .setAttempts(accountConfig.getMaxConnections());
        } catch (StorageCloudException e) {
            reporter.recordFailure(analyticsType, settings.getAccountName(), timerId);
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD DATA CLOUD OPERATION - CLOUD ERROR ({}) :: {}",
                    e.getExceptionType(), lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-data", settings.getObjectName(),
                    0, duration, "FAIL", e.getExceptionType().name());
            return new StorageResponse(ResponseType.fromCloudExceptionType(e.getExceptionType()), lockManager.getCloudStatus(), executionIndex)
                    .setAttempts(accountConfig.getMaxConnections());
        } catch (StorageException2 e) {
            reporter.recordFailure(analyticsType, settings.getAccountName(), timerId);
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD DATA CLOUD OPERATION - ACCESS DENIED :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-data", settings.getObjectName(),
                    0, duration, "FAIL", "ACCESS_DENIED");
            return new StorageResponse(ResponseType.ACCESS_DENIED, lockManager.getCloudStatus(), executionIndex)
                    .setAttempts(accountConfig.getMaxConnections());
        } catch (StorageFaultException e) {
            reporter.recordFailure(analyticsType, settings.getAccountName(), timerId);
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD DATA CLOUD OPERATION - NO CONNECTION :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-data", settings.getObjectName(),
                    0, duration, "FAIL", "NETWORK_FAIL");
            return new StorageResponse(ResponseType.NO_CONNECTION, lockManager.getCloudStatus(), executionIndex)
                    .setAttempts(accountConfig.getMaxConnections());
        } catch (Exception e) {
            reporter.recordFailure(analyticsType, settings.getAccountName(), timerId);
            final var duration = reporter.toDuration(now);
            Loggers.systemLogger.error("UPLOAD DATA CLOUD OPERATION - OTHER EXCEPTION :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "upload-data", settings.getObjectName(),
                    0, duration, "FAIL", "OTHER_EXCEPTION");
            final var response = new StorageResponse(ResponseType.FAIL, lockManager.getCloudStatus(), executionIndex);
            // This catch also receives the NullPointerException raised by a null config at the
            // first branch test, so the config is checked before max connections is read.
            if (accountConfig != null)
                response.setAttempts(accountConfig.getMaxConnections());
            return response;
        }
    }

    /**
     * The fragment key is the name, two hashes and the index: "vol" and 2 give "vol##2".
     */
    private static String formatFragmentKey(String keyName, int executionIndex) {
        return "%s##%d".formatted(keyName, executionIndex);
    }
}
