/*
 * Tries to take a named, lease-based lock on one cloud for a single execution index, and reports
 * OK or a failure type. The constructor fixes the lease duration, the lock name, the signing key
 * and an owner id built from the client id and the machine id. When a replacement connection
 * exists, createMessage locks on it and passes the primary along so object info can be fetched
 * from it by key prefix; otherwise it locks on the primary alone. lock builds a signed request and
 * calls LockManager.lock. A false result or any exception becomes a failure response, and every
 * outcome is recorded under the "lock" label with size -1.
 */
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
import io.zalnetia.objectStorage.clouds.ObjectInfoFetcher;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;

import java.security.PublicKey;
import java.time.Duration;
import java.util.Objects;

public class LockCloudOperation extends BaseOperation
{
    /**
     * Passed to the request as its timeout in milliseconds.
     */
    private final long leaseDuration;
    /**
     * Used as the request's prefix.
     */
    private final String lockName;
    private final String ownerId;
    /**
     * Passed to the request as its signing key.
     */
    private final PublicKey publicKey;

    public LockCloudOperation(StorageOperation o, LockManager primaryConnection, LockManager secondaryConnection, int executionIndex, int attempts, long leaseTime, String lock, PublicKey key)
    {
        super(o, primaryConnection, secondaryConnection, executionIndex, attempts);
        DataUnit settings = o.getSettings();
        this.leaseDuration = leaseTime;
        this.lockName = lock;

        // Both ids must be non-null, or construction throws NullPointerException naming the
        // missing one; client id "c1" and machine id "m7" give owner "c1.m7".
        String clientId = Objects.requireNonNull(settings.getClientId(), "clientId");
        String machineUniqueId = Objects.requireNonNull(settings.getObjectNameValue(), "machineUniqueId");
        this.ownerId = clientId + "." + machineUniqueId;

        this.publicKey = key;
    }


    @Override
    public Operation retry(int attempts)
    {
        // The retry keeps the lease, lock name and key, and recomputes the owner id from the same
        // settings.
        return new LockCloudOperation(context, primaryConnection, secondaryConnection, executionIndex, attempts, leaseDuration, lockName, publicKey);
    }

    @Override
    public StorageResponse createMessage(DataUnit settings, AnalyticsReporter reporter)
    {
        // With a replacement, the lock is placed on the replacement while the primary only serves
        // object lookups. There is no fallback on NOT_EXIST, unlike in the read operations.
        if (secondaryConnection != null)
            return lock(settings, reporter, secondaryConnection, primaryConnection);
        return lock(settings, reporter, primaryConnection, null);
    }

    private StorageResponse lock(DataUnit dataUnit, AnalyticsReporter reporter, LockManager lockCloud, LockManager fetchCloud)
    {
        long startTime = reporter.now();
        // When offline, the error is logged and NO_CONNECTION is recorded as the analytics status
        // rather than as the reason.
        if (!ConnectionMonitor.isConnected())
        {
            Loggers.systemLogger.error("LOCK CLOUD OPERATION - NO CONNECTION :: "+ lockCloud.getCloudStatus());

            Duration duration = reporter.toDuration(startTime);
            recordAnalytics(reporter, lockCloud, "lock", dataUnit.getObjectName(), -1, duration, "NO_CONNECTION", "-");
            return new StorageResponse(ResponseType.NO_CONNECTION, lockCloud.getCloudStatus(), executionIndex);
        }

        boolean locked;
        try
        {
            // Settings come from the lock connection's cloud status and this slot's index.
            BaseStorageConfig cloudSettings = dataUnit.getCloudConfig(lockCloud.getCloudStatus(), executionIndex);

            // Unlike the read operations, getMetadataFolder is chosen whenever the config is enabled,
            // regardless of the data unit's flag.
            CloudClientBuilder request = new CloudClientBuilder(cloudSettings)
                    .withOwnerId(ownerId).withContainer(cloudSettings.getEnabled() ? cloudSettings.getMetadataFolder() : cloudSettings.getName())
                    .withObjectName(dataUnit.getObjectName())
                    .withTimeoutMillis(leaseDuration)
                    .withPrefix(lockName)
                    .withKeyPair(dataUnit.getKeyPair())
                    .withPublicKeys(dataUnit.getPublicKeys())
                    .withSigningKey(publicKey)
                    .withCacheEnabled(true);

            // Without a fetch connection, the lock call gets a null ObjectInfoFetcher.
            if (fetchCloud == null)
            {
                locked = lockCloud.lock(request, (ObjectInfoFetcher) null);
            }
            else
            {
                // The fetch settings are resolved once, outside the lambda, from the fetch
                // connection's own cloud status.
                final BaseStorageConfig fetchSettings = dataUnit.getCloudConfig(fetchCloud.getCloudStatus(), executionIndex);
                // The fetcher lists objects on the primary connection using the key it is given as
                // the prefix, with the same enabled-means-metadata-folder container rule.
                locked = lockCloud.lock(request, key ->
                {
                    String container = fetchSettings.getEnabled() ? fetchSettings.getMetadataFolder() : fetchSettings.getName();
                    return fetchCloud.getObjectInfo(new CloudClientBuilder(fetchSettings)
                            .withContainer(container)
                            .withPrefix(key));
                });
            }
        }
        catch (StorageException2 e)
        {
            Loggers.systemLogger.error("LOCK CLOUD OPERATION - ACCESS DENIED :: "+ lockCloud.getCloudStatus(), e);

            Duration duration = reporter.toDuration(startTime);
            recordAnalytics(reporter, lockCloud, "lock", dataUnit.getObjectName(), -1, duration, "ACCESS_DENIED", "-");
            return new StorageResponse(ResponseType.ACCESS_DENIED, lockCloud.getCloudStatus(), executionIndex);
        }
        catch (StorageFaultException e)
        {
            Loggers.systemLogger.error("LOCK CLOUD OPERATION - NO CONNECTION :: "+ lockCloud.getCloudStatus(), e);

            Duration duration = reporter.toDuration(startTime);
            recordAnalytics(reporter, lockCloud, "lock", dataUnit.getObjectName(), -1, duration, "NO_CONNECTION", "-");
            return new StorageResponse(ResponseType.NO_CONNECTION, lockCloud.getCloudStatus(), executionIndex);
        }
        catch (Exception e)
        {
            // The stack trace also goes to standard error; the response is FAIL, with analytics
            // status EXCEPTION.
            e.printStackTrace();
            Loggers.systemLogger.error("LOCK CLOUD OPERATION - EXCEPTION :: "+ lockCloud.getCloudStatus(), e);

            Duration duration = reporter.toDuration(startTime);
            recordAnalytics(reporter, lockCloud, "lock", dataUnit.getObjectName(), -1, duration, "EXCEPTION", "-");
            return new StorageResponse(ResponseType.FAIL, lockCloud.getCloudStatus(), executionIndex);
        }


        // Reached only when lock returned normally; a false result is logged as NOT ABLE TO LOCK
        // and becomes FAIL.
        Duration duration = reporter.toDuration(startTime);
        if (locked)
        {
            recordAnalytics(reporter, lockCloud, "lock", dataUnit.getObjectName(), -1, duration, "OK", "-");
            return new StorageResponse(ResponseType.OK, lockCloud.getCloudStatus(), executionIndex);
        }

        Loggers.systemLogger.error("LOCK CLOUD OPERATION - NOT ABLE TO LOCK :: "+ lockCloud.getCloudStatus());
        recordAnalytics(reporter, lockCloud, "lock", dataUnit.getObjectName(), -1, duration, "FAIL", "-");
        return new StorageResponse(ResponseType.FAIL, lockCloud.getCloudStatus(), executionIndex);
    }


}
