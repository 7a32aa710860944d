/*
 * Implements a cooperative lock over cloud object storage: each client writes a lock object whose
 * name encodes owner and timeout and whose content is that name signed with the client's private
 * key. lock lists the lock objects under prefix_objectName, deletes live foreign locks whose
 * signatures fail, gives up on a live validly signed one, then writes its own lock and lists again
 * to detect a race. unlockAll deletes the caller's locks. The remaining public methods pass
 * requests straight to the wrapped CloudStorage, and storeMetadata may route an upload through an
 * ActiveOperations instance owned by this object.
 */
package io.zalnetia.objectStorage;

import io.zalnetia.ActiveOperations;
import io.zalnetia.RsaCrypto;
import io.zalnetia.UploadOperation;
import io.zalnetia.common.Loggers;
import io.zalnetia.objectStorage.clouds.CloudClientBuilder;
import io.zalnetia.objectStorage.clouds.CloudStorage;
import io.zalnetia.objectStorage.clouds.ObjectEntry;
import io.zalnetia.objectStorage.clouds.ObjectInfoFetcher;
import io.zalnetia.objectStorage.clouds.ObjectDetails;
import io.zalnetia.objectStorage.clouds.ObjectPredicate;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;
import io.zalnetia.objectStorage.exceptions.StorageCloudException;
import io.zalnetia.objectStorage.exceptions.StorageException2;
import io.zalnetia.objectStorage.exceptions.StorageFaultException;
import io.zalnetia.objectStorage.exceptions.UnclassifiedStorageException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.client.utils.DateUtils;

/**
 * Lock objects are named prefix_objectName_ownerId_timeoutMillis and listed by
 * prefix_objectName. For example "e1_b7_c3_60000" is held by client "c3" and stays live for 60000 ms
 * after its last modification. None of the four fields may contain "_", or the split indexes go
 * wrong.
 */
public class LockManager {
    /**
     * Sign and verify must encode the lock name the same way, or valid signatures fail to verify.
     */
    private final static Charset CHARSET = StandardCharsets.UTF_8;
    private final static int LOCK_RETRY_LIMIT = 2;
    private final static int LOCK_MAX_ATTEMPTS = LOCK_RETRY_LIMIT + 1;

    /**
     * Owner id whose lock is verified with the request's signing key rather than the per-client
     * key map.
     */
    private final static String MANUAL_KEY_ID = "M";

    private final CloudStorage cloud;
    /**
     * Created per manager, so rooted uploads from different managers are tracked by separate
     * ActiveOperations instances.
     */
    private final ActiveOperations store;


    public LockManager(CloudStorage cloud) {
        this.cloud = cloud;
        this.store = new ActiveOperations();
    }

    /**
     * Deletes the object named by the request; lock and unlockAll remove locks through this hook,
     * so a subclass can override it.
     */
    protected void applyOperation(CloudClientBuilder request) throws StorageCloudException, StorageException2, StorageFaultException {
        this.deleteData(request);
    }

    /**
     * Reads an object's bytes; lock uses it to read another client's signature.
     */
    protected byte[] fetchOperation(CloudClientBuilder request) throws StorageCloudException, StorageException2, StorageFaultException, UnclassifiedStorageException {
        return this.getData(request);
    }

    /**
     * Uploads the request's data; lock writes its own lock object through it.
     */
    protected void writeOperation(CloudClientBuilder request) throws StorageCloudException, StorageException2, StorageFaultException {
        this.storeMetadata(request);
    }

    /**
     * Removes this client's lock objects. Needs a container, object name and owner id, and
     * throws RuntimeException without them.
     */
    public void unlockAll(CloudClientBuilder request) throws StorageException2, StorageFaultException {
        if (request.getContainer() == null || request.getObjectName() == null || request.getOwnerId() == null) {
            throw new RuntimeException("Malformed request");
        }

        try {
            // With no fetcher the candidate list holds exactly one element, the direct cloud
            // listing for prefix_objectName.
            List<ObjectDetails> keys = this.fetchLockCandidates(request, null);
            // The first lock owned by this client is deleted at once, regardless of its age.
            ObjectEntry selfLock = Arrays.stream(keys.getFirst().entries())
                    .filter(d -> extractClientId(d).equals(request.getOwnerId()))
                    .findFirst()
                    .orElse(null);

            if (selfLock != null) {
                applyOperation(
                        (new CloudClientBuilder(request.getOptions()))
                                .withContainer(request.getContainer())
                                .withObjectName(selfLock.name())
                );
            }

            // This listing uses the bare prefix, and its timestamp serves as the current time for
            // measuring lock age.
            ObjectDetails listingInfo = getObjectInfo((new CloudClientBuilder(request.getOptions()))
                    .withContainer(request.getContainer())
                    .withPrefix(request.getPrefix()));

            // Every still-live lock of this client is deleted in parallel; a failed deletion is
            // logged and the others continue.
            Arrays.stream(keys.getFirst().entries())
                    .parallel()
                    .filter((d) -> extractClientId(d).equals(request.getOwnerId()))
                    .filter((d) -> listingInfo.timestamp() - d.lastModified() < extractLockTimestamp(d))
                    .forEach((d) -> {
                        try {
                            applyOperation((new CloudClientBuilder(request.getOptions()))
                                    .withContainer(request.getContainer())
                                    .withObjectName(d.name()));
                        } catch (StorageCloudException | StorageFaultException | StorageException2 e) {
                            Loggers.systemLogger.error("unlock error", d);
                        }
                    });

        } catch (StorageCloudException ex) {
            // Only cloud errors are logged here; the other storage exceptions reach the caller.
            Loggers.systemLogger.error("UNLOCK OPERATION - failed :: " + getCloudStatus(), ex);
        }
    }

    /**
     * Returns true only when, after writing its own signed lock, no other live lock remains under
     * prefix_objectName. A lock is live when the listing timestamp minus lastModified is below the
     * timeout in its name: listing at 1,000,000, modified at 950,000, timeout 60000 gives age
     * 50,000, live; modified at 930,000 gives 70,000, expired and ignored.
     */
    public boolean lock(CloudClientBuilder request, final ObjectInfoFetcher objectInfoFetcher) throws StorageException2, StorageFaultException, StorageCloudException {
        if (request.getContainer() == null || request.getObjectName() == null || request.getOwnerId() == null ||
                request.getPublicKeys() == null || request.getKeyPair() == null) {
            throw new RuntimeException("Malformed request");
        }

        List<ObjectDetails> details;
        try {
            // Cloud errors while listing give false rather than an exception.
            details = this.fetchLockCandidates(request, objectInfoFetcher);
        } catch (StorageCloudException ex) {
            Loggers.systemLogger.error("LOCK OPERATION - RETURN FALSE on 1 :: " + getCloudStatus());
            return false;
        }

        for (ObjectDetails objectDetails : details) {
            for (ObjectEntry object : objectDetails.entries()) {
                // Locks held by the requester itself are skipped in this pass.
                if (!extractClientId(object).equals(request.getOwnerId())) {
                    boolean valid = (objectDetails.timestamp() - object.lastModified()) < extractLockTimestamp(object);
                    if (valid) {
                        // Read or delete failures on one foreign lock are swallowed and the scan
                        // moves on to the next entry.
                        try {
                            CloudClientBuilder otherLockRequest = (new CloudClientBuilder(request.getOptions()))
                                    .withContainer(request.getContainer())
                                    .withObjectName(object.name())
                                    .withCacheEnabled(true);

                            // Read with caching enabled; a lock with no content is skipped.
                            byte[] sign = fetchOperation(otherLockRequest);

                            if (sign == null) {
                                continue;
                            }

                            // A bad signature, or an owner with no known key, counts as forged and
                            // that lock is deleted; a valid signature means another client holds
                            // the lock.
                            boolean accepted = verifyLockSignature(object.name(), sign, request.getPublicKeys(), request.getSigningKey());
                            if (!accepted) {
                                applyOperation(otherLockRequest);
                            } else {
                                Loggers.systemLogger.warn("LOCK OPERATION - RETURN FALSE on 2 :: " + getCloudStatus());
                                Loggers.systemLogger.warn("LOCK OPERATION - client id local " + request.getOwnerId() + " :: " + getCloudStatus());
                                Loggers.systemLogger.warn("LOCK OPERATION - client id cloud " + object.name() + " :: " + getCloudStatus());
                                return false;
                            }
                        } catch (StorageCloudException | UnclassifiedStorageException ex) {
                        }
                    }
                }
            }
        }
        // Argument order yields prefix_objectName_ownerId_timeout, matching the field positions
        // used by extractClientId and extractLockTimestamp.
        String remoteFileName = buildLockKey(request.getPrefix(), request.getOwnerId(), request.getObjectName(), request.getTimeoutMillis());
        try {
            // Null when signing fails, which ends the attempt with false before anything is
            // written.
            byte[] sign = signLockKey(remoteFileName, request.getKeyPair());
            if (sign == null) {
                Loggers.systemLogger.error("LOCK OPERATION - RETURN FALSE on 3 :: " + getCloudStatus());
                return false;
            }
            // The signature of the key name is written as the content of the new lock object.
            CloudClientBuilder ownLockRequest = (new CloudClientBuilder(request.getOptions()))
                    .withContainer(request.getContainer())
                    .withObjectName(remoteFileName)
                    .withData(sign)
                    .withCacheEnabled(true);
            writeOperation(ownLockRequest);
            // Listing again after the write catches a client that locked concurrently; any live
            // lock with another name in either listing gives false, and this client's own lock
            // object stays in place.
            for (ObjectDetails objectDetails : fetchLockCandidates(request, objectInfoFetcher)) {
                for (ObjectEntry object : objectDetails.entries()) {
                    boolean valid = (objectDetails.timestamp() - object.lastModified()) < extractLockTimestamp(object);
                    if (valid && !object.name().equals(remoteFileName)) {
                        Loggers.systemLogger.error("LOCK OPERATION - RETURN FALSE on 4 :: " + getCloudStatus());
                        return false;
                    }
                }
            }
        } catch (StorageCloudException e) {
            Loggers.systemLogger.error("LOCK OPERATION - RETURN FALSE on 5 :: " + getCloudStatus(), e);
            return false;
        }

        return true;
    }

    /**
     * Parses an HTTP date string into epoch milliseconds with the Apache HttpClient parser.
     */
    protected long parseLockTime(String dateString) {
        return DateUtils.parseDate(dateString).getTime();
    }

    /**
     * Returns the fetcher's result first, when a fetcher is given and it reports entries for
     * prefix_objectName, and then always the direct cloud listing, so the last element is always
     * the cloud listing. The fetcher is called a second time to obtain the element that is added.
     */
    private List<ObjectDetails> fetchLockCandidates(CloudClientBuilder request, final ObjectInfoFetcher objectInfoFetcher) throws StorageCloudException, StorageException2, StorageFaultException {
        List<ObjectDetails> details = new LinkedList<>();
        String lockPrefix = request.getPrefix() + "_" + request.getObjectName();
        if (objectInfoFetcher != null) {
            ObjectDetails objectInfo = objectInfoFetcher.apply(lockPrefix);
            if (objectInfo != null && objectInfo.entries() != null && objectInfo.entries().length > 0) {
                details.add(objectInfoFetcher.apply(lockPrefix));
            }
        }
        details.add(getObjectInfo((new CloudClientBuilder(request.getOptions()))
                .withContainer(request.getContainer())
                .withPrefix(lockPrefix)));

        return details;
    }

    /**
     * The owner field is cut at its first dot before lookup, so "e1_b7_c3.x_60000" is checked
     * against the key for "c3"; the signed bytes are the full lock name.
     */
    private boolean verifyLockSignature(String name, byte[] sign, Map<String, PublicKey> clientsKeysMap, PublicKey privatePublicKey) {
        String id = name.split("_")[2];
        if (id.contains(".")) {
            id = id.split("\\.")[0];
        }
        if (id.equals(MANUAL_KEY_ID)) {
            return RsaCrypto.verifySignature(privatePublicKey, sign, name.getBytes(CHARSET));
        } else if (!clientsKeysMap.containsKey(id)) {
            return false;
        } else {
            return RsaCrypto.verifySignature(clientsKeysMap.get(id), sign, name.getBytes(CHARSET));
        }
    }

    /**
     * Returns null on key or signature failure after printing the stack trace.
     */
    private byte[] signLockKey(String key, KeyPair kp) {
        try {
            return RsaCrypto.sign(kp.getPrivate(), key.getBytes(CHARSET));
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Third "_" field of the lock name, taken whole, any dot included.
     */
    private String extractClientId(ObjectEntry object) {
        return object.name().split("_")[2];
    }

    /**
     * Fourth field; a non-numeric value throws NumberFormatException.
     */
    private long extractLockTimestamp(ObjectEntry object) {
        return Long.parseLong(object.name().split("_")[3]);
    }

    /**
     * The key is prefix_objectName_ownerId_timeoutMillis, though ownerId comes before objectName
     * in the parameters.
     */
    private String buildLockKey(String prefix, String ownerId, String objectName, long timeoutMillis) {
        return prefix + "_" + objectName + "_" + ownerId + "_" + timeoutMillis;
    }

    /**
     * Closes the wrapped cloud client.
     */
    public void clearCache() {
        this.cloud.close();
    }

    /**
     * Reports the cloud provider name, used in log lines and as this manager's name.
     */
    public String getCloudStatus() {
        return this.cloud.getProviderName();
    }

    public String getName() {
        return getCloudStatus();
    }

    /**
     * Uses an outdated check that always answers false.
     */
    public void storeMetadata(CloudClientBuilder request) throws StorageCloudException, StorageException2, StorageFaultException {
        storeMetadata(request, () -> false);
    }

    /** With a root path, the upload runs as the task of that name, refused when outdated. */
    public void storeMetadata(CloudClientBuilder request, BooleanSupplier outdated) throws StorageCloudException, StorageException2, StorageFaultException {
        // Without a root path the upload goes straight to the cloud and the outdated check is
        // never consulted.
        String line = request.getRootPath();
        if (line == null) {
            this.cloud.upload(request);
        } else {
            UploadOperation op = this.cloud.openUploadStream(request);

            this.store.run(line, op, outdated);
        }
    }

    public byte[] getData(CloudClientBuilder request) throws StorageCloudException, StorageException2, StorageFaultException, UnclassifiedStorageException {
        return this.cloud.downloadBytes(request);
    }

    public void deleteData(CloudClientBuilder request) throws StorageCloudException, StorageException2, StorageFaultException {
        this.cloud.deleteObject(request);
    }

    /**
     * Calls restoreObject on the cloud, not a delete.
     */
    public void deleteMetadata(CloudClientBuilder request) throws StorageCloudException, StorageException2, StorageFaultException {
        this.cloud.restoreObject(request);
    }

    /**
     * Sets the object's storage class, passing parentPath through.
     */
    public void setLastModified(CloudClientBuilder request, String parentPath) throws StorageCloudException, StorageException2, StorageFaultException {
        this.cloud.setStorageClass(request, parentPath);
    }

    /**
     * Returns the cloud's answer from deleting the objects that match the predicate.
     */
    public boolean checkCondition(CloudClientBuilder request, ObjectPredicate condition) throws StorageCloudException, StorageException2, StorageFaultException {
        return this.cloud.deleteMatching(request, condition);
    }

    public List<String> listKeys(CloudClientBuilder request) throws StorageCloudException, StorageException2, StorageFaultException {
        return this.cloud.listObjectNames(request);
    }

    public boolean exists(CloudClientBuilder param) throws StorageException2, StorageFaultException, StorageCloudException {
        return this.cloud.objectExists(param);
    }

    /**
     * Returns the rehydration status from the cloud's metadata call.
     */
    public RehydrationStatus getObjectState(CloudClientBuilder param) throws StorageException2, StorageFaultException, StorageCloudException {
        return this.cloud.getMetadata(param);
    }

    /**
     * Shared by lock and unlockAll for every listing they make.
     */
    public ObjectDetails getObjectInfo(CloudClientBuilder param) throws StorageFaultException, StorageException2, StorageCloudException {
        return this.cloud.getObjectInfo(param);
    }
}
