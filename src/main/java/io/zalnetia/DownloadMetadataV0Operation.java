/*
 * Reads a stored object in two rounds against every configured zone: first it fetches metadata
 * records, then it fetches the erasure-coded data blocks those records describe. Each round builds
 * one sub-operation per zone, with an extra connection to the primary zone on that zone's index,
 * and hands the list to restart. Responses come back through executeOn, which routes them by the
 * phaseOne flag and the sub-operation type; the shared counters and messages array decide when to
 * retry, fail, move on or finish. The final round decodes, decrypts, checks and decompresses the
 * blocks into a Result for the callback.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.compress.DeflateCodec;
import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.ConnectionFactory;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.ObjectStorageCodec;
import io.zalnetia.objectStorage.client.ObjectStorageOperationType;
import io.zalnetia.objectStorage.client.OperationContext;
import io.zalnetia.objectStorage.client.Result;
import io.zalnetia.objectStorage.client.ResultCallback;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.client.Operation;
import io.zalnetia.objectStorage.cloudObjects.LegacyCloudObject;
import io.zalnetia.objectStorage.ec.EC;
import io.zalnetia.objectStorage.ec.UnsuccessfulDecodeException;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageCloudExceptionType;
import io.zalnetia.objectStorage.exceptions.StorageSdkClientException;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DownloadMetadataV0Operation
        extends io.zalnetia.objectStorage.client.StorageOperation
{
    /**
     * Replies phase one waits for before deciding, N minus F; for N=4, F=1 that is 3.
     */
    private int expectedResponses;
    /**
     * Replies with data that phase two needs before decoding: the erasure-code K when N is above
     * 1, otherwise 1.
     */
    private int quorum;
    /**
     * True until startPhaseTwo runs; executeOn uses it to ignore replies from the other round.
     */
    private boolean phaseOne;
    /**
     * Metadata with the highest object number among OK phase-one replies; it drives the block
     * requests, decoding, decryption and result fields.
     */
    private LegacyCloudObject selectedMetadata;

    public DownloadMetadataV0Operation(
            DataUnit target,
            ResultCallback callback,
            OperationContext context,
            CloudProxyManager proxyManager)
    {
        super(target, 5, callback, context, proxyManager);
    }

    @Override
    public ObjectStorageOperationType getOperationType()
    {
        return ObjectStorageOperationType.DOWNLOAD_METADATA_V0;
    }

    @Override
    protected void execute()
            throws InterruptedException
    {
        // sentCount and expectedResponses share the value N minus F, so with N=4 and F=1 a
        // decision is made once 3 replies arrive.
        this.sentCount = (this.settings.getN() - this.settings.getF());
        this.expectedResponses = (this.settings.getN() - this.settings.getF());
        this.quorum = (this.settings.getN() > 1 ? this.settings.getEcK() : 1);
        this.phaseOne = true;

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

            // Only the zone whose index matches the primary zone gets a second connection; every
            // other zone gets null.
            if ((this.settings.getPrimaryZone() != null)
                    && (this.settings.getPrimaryZone().getIndex() == i))
            {
                secondaryConnection = ConnectionFactory.getOrCreate(this.cloudsByName, this.proxyManager, this.settings.getPrimaryZone().getId(), this.settings.getPrimaryZone().getDriverId());
            }

            operations.add(
                    new DownloadMetaV0(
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
        // Holding the lock keeps counters and the messages slot from being updated by two replies
        // at once.
        synchronized (this)
        {
            // Phase one collects metadata, phase two collects the data blocks it describes
            if ((this.phaseOne) && (message.getContext() instanceof DownloadMetaV0))
            {
                handlePhaseOneResponse(message, index);
            }

            // Not an else: if phase one just switched phases, this test still fails because the
            // reply is a DownloadMetaV0, so a reply is never handled twice.
            if ((!this.phaseOne) && (message.getContext() instanceof DownloadDataV0))
            {
                handlePhaseTwoResponse(message, index);
            }
        }
    }

    private void handlePhaseOneResponse(StorageResponse message, int index)
            throws InterruptedException
    {
        if (this.cancelled)
        {
            return;
        }
        // Replies whose index differs from the current retry attempt number are dropped without
        // touching any counter.
        if (index != this.retryState.getAttempt())
        {
            return;
        }

        // Replies fill messages in arrival order, so a slot number says nothing about which zone
        // answered.
        this.messages[this.successCount] = message;
        this.successCount += 1;

        System.out.println("ADDING RESPONSE PHASE 1");
        System.out.println("received = " + this.successCount);
        System.out.println("cloud driver ID = " + message.getObjectKey());
        System.out.println("cloud index = " + message.getStatusCode());
        System.out.println("response type = " + message.getType().toString());
        System.out.println();

        // In this class failureCount is raised for OK replies and later read as the number of
        // usable replies.
        if (message.isOk())
        {
            this.failureCount += 1;
        }
        if (message.isNotExist())
        {
            this.notExistCount += 1;
        }
        if (message.isOutdatedSerialization())
        {
            this.outdatedCount += 1;
        }
        if ((message.isFailure()) || (message.isNoConnection()) || (message.isAccessDenied()))
        {
            this.timeoutCount += 1;
        }
        // Checks run in a fixed order: an outdated-serialization reply ends the operation at once,
        // before timeouts, missing objects or the reply count are looked at.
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
        // More failed, unreachable or denied replies than F: retry if allowed, otherwise report
        // ERROR.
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
        // With N=4 and F=1, three not-exist replies trigger a retry, or ERROR when no retry
        // remains.
        if (notExistCount >= expectedResponses)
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
        // Once every expected reply is in: no OK reply means retry or ERROR; at least one, e.g.
        // ok, not-exist, ok, starts phase two.
        if (this.expectedResponses == this.successCount)
        {
            if (this.failureCount == 0)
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
            }
            else
            {
                startPhaseTwo();
            }
        }
    }

    private void handlePhaseTwoResponse(StorageResponse message, int index)
            throws InterruptedException
    {
        if (this.cancelled)
        {
            return;
        }
        if (index != this.retryState.getAttempt())
        {
            return;
        }

        // Phase two keeps appending to the same messages array and counters as phase one; restart,
        // not this method, would have to reset them.
        this.messages[this.successCount] = message;
        this.successCount += 1;

        System.out.println("ADDING RESPONSE PHASE 2");
        System.out.println("received = " + this.successCount);
        System.out.println("cloud driver ID = " + message.getObjectKey());
        System.out.println("cloud index = " + message.getStatusCode());
        System.out.println("response type = " + message.getType().toString());
        System.out.println();

        if (message.isOk())
        {
            this.failureCount += 1;
        }
        // Unlike phase one, a not-exist reply here counts toward timeoutCount.
        if ((message.isFailure()) || (message.isNoConnection()) || (message.isAccessDenied()) || (message.isNotExist()))
        {
            this.timeoutCount += 1;
        }
        // Decoding starts the moment the OK count equals quorum, before the remaining replies
        // arrive.
        if (this.quorum == this.failureCount)
        {
            try
            {
                Result result = buildResult();

                ObjectStorageCodec.runCallback(
                        getOperationType(),
                        this.target,
                        result,
                        this.callbackExecutor);

                // true marks a successful finish; error paths pass false.
                markCancelled(true);
            }
            catch (StorageCloudException storageException)
            {
                Loggers.systemLogger.error("!!! could not process metadata-v0 download !!!", storageException);

                ObjectStorageCodec.runCallback(
                        getOperationType(),
                        this.target,
                        new Result(Result.Type.ERROR),
                        this.callbackExecutor);

                markCancelled(false);
            }
            return;
        }
        // All N replies arrived without reaching quorum: retry, or ERROR when no retry remains.
        if (this.successCount == this.settings.getN())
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
        // Any failed block request triggers an immediate retry instead of waiting for more
        // replies.
        if (this.timeoutCount > 0)
        {
            retryNow();
        }
    }

    private void startPhaseTwo()
    {
        System.out.println("GOING TO PHASE 2");
        System.out.println();

        this.phaseOne = false;

        // messages[0] seeds the choice without the isOk and null checks applied to later slots; a
        // null seed is replaced by the first valid one.
        this.selectedMetadata = this.messages[0].getMetadataV0();
        for (int i = 1; i < this.messages.length; i++)
        {
            if ((this.messages[i] != null)
                    && (this.messages[i].isOk())
                    && (this.messages[i].getMetadataV0() != null))
            {
                if (this.selectedMetadata == null)
                {
                    this.selectedMetadata = this.messages[i].getMetadataV0();
                }
                // Strictly greater, so on equal object numbers the earlier slot wins.
                if (this.messages[i].getMetadataV0().getObjectNumber() > this.selectedMetadata.getObjectNumber())
                {
                    this.selectedMetadata = this.messages[i].getMetadataV0();
                }
            }
        }

        // With the flag set, block requests go to as many zones as phase one expected; otherwise
        // only to as many as quorum needs.
        this.sentCount = (this.settings.isFlagValue() ? this.expectedResponses : this.quorum);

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
                    new DownloadDataV0(
                            this,
                            primaryConnection,
                            secondaryConnection,
                            i,
                            this.retryState.getAttempt(),
                            this.selectedMetadata));
        }

        restart(operations);
    }

    private Result buildResult()
            throws StorageCloudException
    {
        // Only replies that carry block data are decoded; empty or null slots are skipped.
        StorageResponse[] messages = Arrays.stream(this.messages)
                .filter(Objects::nonNull)
                .filter(
                        message -> (message.getData() != null))
                .toArray(size -> new StorageResponse[size]);

        byte[] data = null;

        List<EC.Block> blocks = new ArrayList<>(messages.length);
        for (StorageResponse message : messages)
        {
            // All blocks take their coding parameters from the selected metadata, not from the
            // replies.
            blocks.add(new EC.Block(this.selectedMetadata.getReedSolInfo().asBlockParameters(), message.getData()));
        }

        byte[] checkSum;
        try
        {
            // The decoded bytes are still encrypted; they are also returned as the result's
            // checksum.
            checkSum = EC.getInstance(EC.Version.JERASURE_V0).decode(blocks);
        }
        catch (UnsuccessfulDecodeException e)
        {
            e.printStackTrace();

            // Unchecked decode failures are turned into a StorageSdkClientException, which
            // executeOn's catch handles like any StorageCloudException.
            throw new StorageSdkClientException("Read: Error Decoding (EC).");
        }

        try
        {
            data = AesEncryption.decrypt(this.selectedMetadata.getSecretKey(), checkSum);
        }
        catch (InvalidKeyException | AesEncryption.DecryptionException e)
        {
            throw new StorageCloudException(
                    StorageCloudExceptionType.SDK_CLIENT_EXCEPTION,
                    "Read: Error decrypting - " + e.getMessage());
        }
        if (data != null)
        {
            // The integrity check runs only when the metadata's getZone value is set; it compares
            // it with HashUtil2's string form of the SHA-256 of the decrypted bytes.
            if (this.selectedMetadata.getZone() != null)
            {
                byte[] wholeDataHash = Sha256.sha256(data);
                String dataHash = HashUtil2.hash(wholeDataHash);
                if (!dataHash.equals(this.selectedMetadata.getZone()))
                {
                    throw new StorageCloudException(
                            StorageCloudExceptionType.SDK_CLIENT_EXCEPTION,
                            "Read: Integrity check error (wholeDataHash)");
                }
            }
        }

        List<PublicKey> publicKeyList = this.selectedMetadata.getRecipientKeys();
        List<String> keyNames = this.selectedMetadata.getKeyNames();
        Map<String, PublicKey> publicKeyMap = new HashMap();
        // Pairs names and keys by position; a repeated name keeps the later key, and a key list
        // shorter than the name list throws IndexOutOfBoundsException.
        for (int i = 0; i < keyNames.size(); i++)
        {
            publicKeyMap.put(keyNames.get(i), publicKeyList.get(i));
        }

        byte[] rawData = DeflateCodec.decompress(data);

        // The timestamp is parsed from the metadata object name; a non-numeric name throws
        // NumberFormatException, which the StorageCloudException catch in phase two does not
        // cover.
        return new Result()
                .setData(rawData)
                .setChecksum(checkSum)
                .setTimestamp(Long.parseLong(this.selectedMetadata.getObjectName()))
                .setSecretKey(this.selectedMetadata.getSecretKey())
                .setPublicKeys(publicKeyMap)
                .setSignerKey(this.selectedMetadata.getZone());
    }
}
