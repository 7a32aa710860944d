package io.zalnetia;

/**
 * A pair of byte counts from a version cost calculation: the bytes of the current (shared) data
 * and the bytes that the extra versions hold. Either may be negative when bytes are released.
 */
public record ByteCounts(long sharedBytes, long versionBytes) {

    public long getSharedBytes() {
        return sharedBytes;
    }

    public long getVersionBytes() {
        return versionBytes;
    }

    /** Bytes added by the change. */
    public long getAdded() {
        return sharedBytes;
    }

    /** Bytes removed by the change. */
    public long getRemoved() {
        return versionBytes;
    }

    public long getHotBytes() {
        return sharedBytes;
    }

    public long getColdBytes() {
        return versionBytes;
    }

    public long hot() {
        return sharedBytes;
    }

    public long cold() {
        return versionBytes;
    }

    public long getVersioningBytes() {
        return versionBytes;
    }

    public long getTrashBytes() {
        return sharedBytes;
    }

    public long getPendingBytes() {
        return versionBytes;
    }
}
