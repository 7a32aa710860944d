/*
 * Fetches the newest metadata record of a stored object from the configured zones in a single
 * round, without downloading any data. The constructor rejects targets with no account or object
 * name, or with N other than 1 or 4. execute sends one sub-operation per zone, adding a
 * primary-zone connection on the matching index, and executeOn counts replies under a lock until
 * it can report outdated, error, upgrade required, or the newest metadata. buildResult turns the
 * highest-numbered metadata into a Result holding keys and a MetadataSnapshot.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.ConnectionFactory;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.MetadataSnapshot;
import io.zalnetia.objectStorage.client.ObjectStorageCodec;
import io.zalnetia.objectStorage.client.ObjectStorageOperationType;
import io.zalnetia.objectStorage.client.OperationContext;
import io.zalnetia.objectStorage.client.Result;
import io.zalnetia.objectStorage.client.ResultCallback;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.client.Operation;
import io.zalnetia.objectStorage.cloudObjects.CloudObject;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadMetadataV1Operation
        extends StorageOperation
{
    /**
     * N minus F; with N=4 and F=1, the outcome is decided at the third reply.
     */
    private int expectedResponses;

    public DownloadMetadataV1Operation(
            DataUnit target,
            ResultCallback callback,
            OperationContext context,
            CloudProxyManager proxyManager)
    {
        super(target, 5, callback, context, proxyManager);

        // N must be exactly 1 or 4; the exception text names only null arguments but also covers a
        // wrong N.
        if ((target.getAccountName() == null)
                || (target.getObjectName() == null)
                || ((target.getN() != 1) && (target.getN() != 4)))
        {
            throw new RuntimeException("DownloadMetadataV1Operation: a required argument is null");
        }
    }

    @Override
    public ObjectStorageOperationType getOperationType()
    {
        return ObjectStorageOperationType.DOWNLOAD_METADATA_V1;
    }

    @Override
    protected void execute()
            throws InterruptedException
    {
        this.sentCount = (this.settings.getN() - this.settings.getF());
        this.expectedResponses = (this.settings.getN() - this.settings.getF());

        BaseStorageConfig[] zones = this.settings.getZones();
        List<Operation> operations = new ArrayList<>(this.settings.getN());
        for (int i = 0; i < zones.length; i++)
        {
            BaseStorageConfig zone = zones[i];
            LockManager primaryConnection = ConnectionFactory.getOrCreate(
                    this.cloudsByName,
                    this.proxyManager,
                    zone.getId(),
                    zone.getDriverId());
            LockManager secondaryConnection = null;

            if ((this.settings.getPrimaryZone() != null)
                    && (this.settings.getPrimaryZone().getIndex() == i))
            {
                secondaryConnection = ConnectionFactory.getOrCreate(this.cloudsByName, this.proxyManager, this.settings.getPrimaryZone().getId(), this.settings.getPrimaryZone().getDriverId());
            }

            operations.add(
                    new DownloadMetaV1(
                            this,
                            primaryConnection,
                            secondaryConnection,
                            i,
                            this.retryState.getAttempt()));
        }

        restart(operations);
    }

    @Override
    protected void executeOn(StorageResponse message, int index)
            throws InterruptedException
    {
        synchronized (this)
        {
            if (this.cancelled)
            {
                return;
            }
            // Replies whose index differs from the current retry attempt number are ignored.
            if (index != this.retryState.getAttempt())
            {
                return;
            }

            // Replies are stored in arrival order; buildResult scans every slot for usable
            // metadata.
            this.messages[this.successCount] = message;
            this.successCount += 1;

            // failureCount is raised for OK replies and then read as the number of usable replies.
            if (message.isOk())
            {
                this.failureCount += 1;
            }
            if (message.isNotExist())
            {
                this.notExistCount += 1;
            }
            if (message.isMetaUpgradeRequired())
            {
                this.upgradeRequiredCount += 1;
            }
            if (message.isOutdatedSerialization())
            {
                this.outdatedCount += 1;
            }
            if ((message.isFailure()) || (message.isNoConnection()) || (message.isAccessDenied()))
            {
                this.timeoutCount += 1;
            }
            // Order matters: outdated serialization wins over everything, then too many failures,
            // then a missing object, then the final tally.
            if (this.outdatedCount > 0)
            {
                ObjectStorageCodec.runCallback(
                        getOperationType(),
                        this.target,
                        new Result(Result.Type.OUTDATED_VERSION),
                        this.callbackExecutor);

                markCancelled(false);
                return;
            }
            // More failed, unreachable or denied replies than F leads to a retry, or ERROR when
            // retries run out.
            if (this.timeoutCount > this.settings.getF())
            {
                if (!tryRetry())
                {
                    ObjectStorageCodec.runCallback(
                            getOperationType(),
                            this.target,
                            new Result(Result.Type.ERROR),
                            this.callbackExecutor);

                    markCancelled(false);
                }
                return;
            }
            // Here not-exist replies are not counted as timeouts, so with N=4 and F=1 three of
            // them are needed to retry or fail.
            if (this.notExistCount >= this.expectedResponses)
            {
                if (!tryRetry())
                {
                    ObjectStorageCodec.runCallback(
                            getOperationType(),
                            this.target,
                            new Result(Result.Type.ERROR),
                            this.callbackExecutor);

                    markCancelled(false);
                }
                return;
            }
            // Once all expected replies are in, one OK reply is enough for a result; otherwise an
            // upgrade-required reply gives META_UPGRADE_REQUIRED, and only then is a retry or
            // ERROR tried.
            if (this.expectedResponses == this.successCount)
            {
                if (this.failureCount > 0)
                {
                    ObjectStorageCodec.runCallback(
                            getOperationType(),
                            this.target,
                            buildResult(),
                            this.callbackExecutor);

                    markCancelled(true);
                }
                else if (this.upgradeRequiredCount > 0)
                {
                    ObjectStorageCodec.runCallback(
                            getOperationType(),
                            this.target,
                            new Result(Result.Type.META_UPGRADE_REQUIRED),
                            this.callbackExecutor);

                    markCancelled(false);
                }
                else if (!tryRetry())
                {
                    ObjectStorageCodec.runCallback(
                            getOperationType(),
                            this.target,
                            new Result(Result.Type.ERROR),
                            this.callbackExecutor);

                    markCancelled(false);
                }
            }
        }
    }

    private Result buildResult()
    {
        // messages[0] seeds the search without the isOk and null checks used for later slots; a
        // null seed is replaced by the first valid one, and a strictly larger object id replaces
        // the current pick.
        CloudObject newest = this.messages[0].getMetadataV1();
        for (int i = 1; i < this.messages.length; i++)
        {
            if ((this.messages[i] != null)
                    && (this.messages[i].isOk())
                    && (this.messages[i].getMetadataV1() != null))
            {
                if (newest == null)
                {
                    newest = this.messages[i].getMetadataV1();
                }
                if (this.messages[i].getMetadataV1().getObjectId() > newest.getObjectId())
                {
                    newest = this.messages[i].getMetadataV1();
                }
            }
        }

        List<PublicKey> publicKeyList = newest.getRecipientKeys();
        List<String> keyNames = newest.getKeyNames();
        Map<String, PublicKey> publicKeyMap = new HashMap();
        // Names and keys are paired by position; duplicate names keep the later key, and fewer
        // keys than names throws IndexOutOfBoundsException.
        for (int i = 0; i < keyNames.size(); i++)
        {
            publicKeyMap.put(keyNames.get(i), publicKeyList.get(i));
        }

        // The snapshot carries only timestamp, path parts, keys, salt, IV and checksum from the
        // metadata; its other five fields are null.
        MetadataSnapshot archiveInfo = new MetadataSnapshot(
                newest.getTimestamp(),
                newest.getPathParts(),
                newest.getKeys(),
                newest.getSalt(),
                null,
                newest.getIv(),
                null,
                newest.getChecksum(),
                null,
                null,
                null);

        // The result's timestamp is the metadata object id, not the metadata's own timestamp,
        // which goes into the snapshot.
        return new Result()
                .setTimestamp(newest.getObjectId())
                .setSecretKey(newest.getSecretKey())
                .setPublicKeys(publicKeyMap)
                .setArchiveInfo(archiveInfo);
    }
}
