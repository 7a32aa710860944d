package io.zalnetia.objectStorage.client;

import java.util.Objects;

/**
 * Names one object of a volume in the object storage: the volume (account) it belongs to, its
 * object name and a number (data size, fragment number). Flagged objects are the volume's
 * metadata objects (metadata, fragments, next inode number, lock); a node that keeps metadata in
 * its own folder stores them there.
 */
public final class ObjectRef {

    private enum Kind { DATA, FRAGMENT, METADATA, NEXT_INODE_NUMBER, LOCK }

    private final Kind kind;
    private final String accountName;
    private final String objectName;
    private final long number;

    private ObjectRef(Kind kind, String accountName, String objectName, long number) {
        this.kind = kind;
        this.accountName = Objects.requireNonNull(accountName);
        this.objectName = Objects.requireNonNull(objectName);
        this.number = number;
    }

    public static ObjectRef forData(String accountName, String storageKey, long size) {
        return new ObjectRef(Kind.DATA, accountName, storageKey, size);
    }

    public static ObjectRef forFragment(String accountName, String objectName, long fragmentNumber) {
        return new ObjectRef(Kind.FRAGMENT, accountName, objectName, fragmentNumber);
    }

    public static ObjectRef forMetadata(String accountName) {
        return new ObjectRef(Kind.METADATA, accountName, accountName + ObjectKeys.META_SUFFIX, 0);
    }

    public static ObjectRef forNextInodeNumber(String accountName) {
        return new ObjectRef(Kind.NEXT_INODE_NUMBER, accountName, ObjectKeys.NEXT_NUM_PREFIX + accountName, 0);
    }

    public static ObjectRef forLock(String accountName) {
        return new ObjectRef(Kind.LOCK, accountName, ObjectKeys.LOG_PREFIX + ObjectKeys.DOT + accountName, 0);
    }

    public String getAccountName() {
        return accountName;
    }

    public String getObjectName() {
        return objectName;
    }

    public boolean isFlagged() {
        return kind != Kind.DATA;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectRef other && kind == other.kind && number == other.number
                && accountName.equals(other.accountName) && objectName.equals(other.objectName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, accountName, objectName, number);
    }

    @Override
    public String toString() {
        return kind + ":" + accountName + "/" + objectName + (number != 0 ? "#" + number : "");
    }
}
