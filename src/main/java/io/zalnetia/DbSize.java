package io.zalnetia;

/**
 * Value class for the size of the metadata DBs, with and without their log files.
 */
public class DbSize {

    public static final String LOG_SUFFIX = ".log";

    private final long totalSize;
    private final long nonLogSize;

    /**
     * No checks; FragmentGarbageCollector builds nonLogSize as totalSize minus the bytes of files
     * ending in LOG_SUFFIX.
     */
    public DbSize(long totalSize, long nonLogSize) {
        this.totalSize = totalSize;
        this.nonLogSize = nonLogSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getNonLogSize() {
        return nonLogSize;
    }
}
