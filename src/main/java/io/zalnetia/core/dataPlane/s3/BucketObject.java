/*
 * Represents one listed entry of a bucket: an object, an object version or a common prefix. It
 * converts that entry into the ObjectSummary, ObjectInfo, ObjectVersionEntry and ObjectVersion
 * response records. The conversions share helpers: relativeKey strips the bucket name and request
 * prefix from the stored key, ExpiryCalculator formats the epoch-millisecond modification time,
 * and storageClass and buildRestoreStatus derive the storage class and restore status from the
 * rehydration status. The owner in the records comes from the caller's AuthContext, not from the
 * object. getPath and setPath work on key, getName reads prefix and isFile reads directory.
 */
package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.ExpiryCalculator;
import io.zalnetia.ObjectInfo;
import io.zalnetia.ObjectSummary;
import io.zalnetia.ObjectVersion;
import io.zalnetia.ObjectVersionEntry;
import io.zalnetia.Owner;
import io.zalnetia.RestoreStatus;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;

import java.time.Instant;

public class BucketObject {
    private String key;
    /**
     * Stored as epoch milliseconds, converted from the Instant given to the constructor; a null
     * Instant throws NullPointerException.
     */
    private long lastModified;
    private long size;
    private String eTag;
    private final boolean directory;
    private final String prefix;
    private boolean isLatest;
    private String versionId;
    private RehydrationStatus rehydrationStatus;
    /**
     * Set only by the three-argument constructor.
     */
    private boolean commonPrefix;
    private boolean removable;

    private enum StorageClass {
        STANDARD,
        ARCHIVE
    }

    public BucketObject(String key, long size, Instant lastModified, String eTag, boolean directory, String prefix, RehydrationStatus rehydrationStatus) {
        this.key = key;
        this.size = size;
        this.lastModified = lastModified.toEpochMilli();
        this.eTag = eTag;
        this.directory = directory;
        this.prefix = prefix;
        this.rehydrationStatus = rehydrationStatus;
    }

    public BucketObject(String key, long size, Instant lastModified, String eTag, boolean directory, String prefix, boolean isLatest, String versionId, RehydrationStatus rehydrationStatus) {
        this.key = key;
        this.size = size;
        this.lastModified = lastModified.toEpochMilli();
        this.eTag = eTag;
        this.directory = directory;
        this.prefix = prefix;
        this.isLatest = isLatest;
        this.versionId = versionId;
        this.rehydrationStatus = rehydrationStatus;
    }

    /**
     * Builds a prefix entry that leaves size and lastModified at 0, eTag, versionId and
     * rehydrationStatus null. As a result storageClass reports STANDARD and buildRestoreStatus
     * returns null.
     */
    public BucketObject(String key, String prefix, boolean commonPrefix) {
        this.key = key;
        this.prefix = prefix;
        this.directory = false;
        this.commonPrefix = commonPrefix;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }

    public String getETag() {
        return eTag;
    }

    public boolean isLatest() {
        return isLatest;
    }

    public ObjectSummary toObjectSummary(String prefix, AuthOptions authOptions, AuthContext authContext) {
        String key = relativeKey(prefix, authOptions);
        String date = ExpiryCalculator.format(lastModified);

        String storageClass = storageClass();
        // The owner is taken from the request's auth context, so every entry in one response
        // carries the same owner.
        Owner owner = authContext.getOwner();
        RestoreStatus restoreStatus = buildRestoreStatus();
        return new ObjectSummary(key,date,eTag,size,storageClass,owner, restoreStatus);
    }

    public ObjectInfo toObjectInfo(String prefix, AuthOptions authOptions) {
        String key = relativeKey(prefix, authOptions);
        String date = ExpiryCalculator.format(lastModified);

        String storageClass = storageClass();
        RestoreStatus restoreStatus = buildRestoreStatus();
        return new ObjectInfo(key,date,eTag,size,storageClass, restoreStatus);
    }

    public ObjectVersionEntry toObjectVersionEntry(String prefix, AuthOptions authOptions, AuthContext authContext) {
        String key = relativeKey(prefix, authOptions);
        String date = ExpiryCalculator.format(lastModified);
        Owner owner = authContext.getOwner();
        String storageClass = storageClass();
        RestoreStatus restoreStatus = buildRestoreStatus();
        return new ObjectVersionEntry(eTag, isLatest, key, date, storageClass, owner, size, versionId, restoreStatus);
    }

    /**
     * IN_PROGRESS gives a status of true with no date, and COMPLETED gives false with the
     * formatted expiry. A missing status or any other state gives null, so the record carries no
     * restore status.
     */
    private RestoreStatus buildRestoreStatus() {
        if (rehydrationStatus == null) {
            return null;
        }

        if (rehydrationStatus.getState() == RehydrationState.IN_PROGRESS) {
            return new RestoreStatus(true, null);
        } else if (rehydrationStatus.getState() == RehydrationState.COMPLETED) {
            return new RestoreStatus(false, ExpiryCalculator.format(rehydrationStatus.getExpiry()));
        } else {
            return null;
        }
    }

    /**
     * Unlike toObjectVersionEntry, this carries no eTag, size, storage class or restore status.
     */
    public ObjectVersion toObjectVersion(String prefix, AuthOptions authOptions, AuthContext authContext) {
        String key = relativeKey(prefix, authOptions);
        String date = ExpiryCalculator.format(lastModified);
        Owner owner = authContext.getOwner();

        return new ObjectVersion(isLatest,
                key,
                date,
                owner,
                versionId);
    }

    public boolean isDirectory() {
        return this.directory;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public String getVersionId() {
        return versionId;
    }

    /**
     * Cuts the leading bucket name, prefix and separators by character count, without matching
     * them, so the key must start with exactly that layout. For bucket "photos" and prefix "a" it
     * removes 1 + 6 + 3 = 10 characters, turning "/photos/a/x.jpg" into "x.jpg". With a null
     * prefix it removes 6 + 2 = 8. An empty prefix is not treated like null and removes one
     * character more. A key shorter than the cut throws StringIndexOutOfBoundsException.
     */
    public String relativeKey(String prefix, AuthOptions authOptions) {
        // Length of the leading bucket name (and prefix) together with their separators
        int amountToRemove;
        if (prefix != null) {
            amountToRemove = prefix.length() + authOptions.getName().length() + 3;
        } else {
            amountToRemove = authOptions.getName().length() + 2;
        }

        String key;
        if (directory) {
            key = getKey().substring(amountToRemove);
        } else {
            // When directory is false a "/" is appended before cutting, so "/photos/a/sub" with
            // the cut above becomes "sub/".
            key = (getKey() + "/").substring(amountToRemove);
        }
        return key;
    }

    /**
     * IN_PROGRESS and UNDONE report ARCHIVE. COMPLETED, any other state or no rehydration status
     * report STANDARD.
     */
    public String storageClass() {
        if (rehydrationStatus != null &&
                (rehydrationStatus.getState() == RehydrationState.IN_PROGRESS ||
                        rehydrationStatus.getState() == RehydrationState.UNDONE)) {
            return StorageClass.ARCHIVE.name();
        } else {
            return StorageClass.STANDARD.name();
        }
    }

    public boolean isCommonPrefix() {
        return commonPrefix;
    }

    /**
     * The full path of the entry, held in the key.
     */
    public String getPath() {
        return key;
    }

    public void setPath(String path) {
        this.key = path;
    }

    /**
     * The node name, held in the prefix.
     */
    public String getName() {
        return prefix;
    }

    /**
     * True for an object key; false for a folder entry, whose relative key gets a trailing "/".
     */
    public boolean isFile() {
        return directory;
    }

    /**
     * A folder entry that is only walked through, not listed as an object of its own.
     */
    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }
}
