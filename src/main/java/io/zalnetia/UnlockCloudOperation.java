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
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.time.Duration;
import java.util.Objects;

/**
 * One lock-release operation. runOperation passes unlockAll a client builder keyed by this
 * client's owner id and the given lock name.
 */
public class UnlockCloudOperation extends BaseOperation {
    private final String ownerId;
    private final String lockName;

    public UnlockCloudOperation(final StorageOperation context,
                          final LockManager primaryConnection,
                          final LockManager secondaryConnection,
                          final int executionIndex,
                          final String lockName,
                          int attemptIndex) {
        super(context, primaryConnection, secondaryConnection, executionIndex, attemptIndex);
        final var settings = context.getSettings();
        // The owner id is the client id, a dot, then the object name value: "c1" and "m7" give
        // "c1.m7". A null in either throws at construction, with the missing part named in the
        // message.
        ownerId = Objects.requireNonNull(settings.getClientId(), "clientId")
                + "." + Objects.requireNonNull(settings.getObjectNameValue(), "machineUniqueId");
        this.lockName = lockName;
    }

    @Override
    public Operation retry(int attemptIndex) {
        // In this constructor lockName comes before attemptIndex, unlike the other operations, so
        // the argument order here must stay as written.
        return new UnlockCloudOperation(context, primaryConnection, secondaryConnection, executionIndex, lockName, attemptIndex);
    }

    @Override
    public StorageResponse createMessage(DataUnit settings, AnalyticsReporter reporter) {
        // The secondary connection is tried first; the primary is used only if that did not succeed
        if (secondaryConnection != null) {
            final var response = runOperation(settings, reporter, secondaryConnection);
            // A non-OK response from the secondary is returned as it is. The primary runs only
            // when there is no secondary or the secondary returned OK.
            if(!response.isOk())
                return response;
        }

        return runOperation(settings, reporter, primaryConnection);
    }

    private StorageResponse runOperation(DataUnit settings, AnalyticsReporter reporter, LockManager lockManager) {
        if (!ConnectionMonitor.isConnected()) {
            recordAnalytics(reporter, lockManager, "lock", settings.getObjectName(), -1, Duration.ZERO, "NO_CONNECTION", "-");
            return new StorageResponse(ResponseType.NO_CONNECTION, lockManager.getCloudStatus(), executionIndex);
        }

        try {
            final var config = settings.resolveCloudConfig(lockManager.getCloudStatus(), executionIndex);
            // The container is getMetadataFolder when the config is enabled and getName otherwise. The
            // settings flag plays no part here, unlike in the uploads.
            lockManager.unlockAll(new CloudClientBuilder(config)
                    .withOwnerId(ownerId)
                    .withContainer(config.getEnabled() ? config.getMetadataFolder() : config.getName())
                    .withObjectName(settings.getObjectName())
                    .withPrefix(lockName));
        } catch (StorageException2 e) {
            Loggers.systemLogger.error("UNLOCK CLOUD OPERATION - ACCESS DENIED :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "unlock", settings.getObjectName(), -1, Duration.ZERO, "FAIL", "ACCESS_DENIED");
            return new StorageResponse(ResponseType.ACCESS_DENIED, lockManager.getCloudStatus(), executionIndex);
        } catch (StorageFaultException e) {
            Loggers.systemLogger.error("UNLOCK CLOUD OPERATION - NO CONNECTION :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "unlock", settings.getObjectName(), -1, Duration.ZERO, "FAIL", "NO_CONNECTION");
            return new StorageResponse(ResponseType.NO_CONNECTION, lockManager.getCloudStatus(), executionIndex);
        } catch (Exception e) {
            Loggers.systemLogger.error("UNLOCK CLOUD OPERATION - OTHER EXCEPTION :: {}", lockManager.getCloudStatus(), e);
            recordAnalytics(reporter, lockManager, "unlock", settings.getObjectName(), -1, Duration.ZERO, "FAIL", "EXCEPTION");
            return new StorageResponse(ResponseType.FAIL, lockManager.getCloudStatus(), executionIndex);
        }

        return new StorageResponse(ResponseType.OK, lockManager.getCloudStatus(), executionIndex);
    }
}
