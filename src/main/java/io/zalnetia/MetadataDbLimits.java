package io.zalnetia;

import io.zalnetia.common.util.ByteSizes;

/**
 * Limits defining the maximum size of a metadata DB, the GC start limit, which triggers garbage collection,
 * and the GC finish limit which defines the target size of a GC clean-up.
 */
public class MetadataDbLimits {

    /**
     * Int shift: 1 << 30 = 1073741824 bytes, the smallest accepted maximum.
     */
    private static final long MIN_MAX_TOTAL_SIZE = 1 << 30L; //1 GiB
    private static final double GC_START_RATIO = 0.9;
    private static final double GC_FINISH_RATIO = 0.75;

    private final long maxTotal;
    private final long gcStart;
    private final long gcFinish;

    public MetadataDbLimits(long maxTotal) {
        if (maxTotal < MIN_MAX_TOTAL_SIZE) {
            throw new IllegalArgumentException(
                    String.format("Maximum metadata DB total size must be at least %s", ByteSizes.formatBytes(MIN_MAX_TOTAL_SIZE))
            );
        }
        // For 1 GiB: gcStart = 966367641 and gcFinish = 805306368 bytes, truncated toward zero, so
        // gcFinish < gcStart < maxTotal.
        this.maxTotal = maxTotal;
        this.gcStart = (long) (maxTotal * GC_START_RATIO);
        this.gcFinish = (long) (maxTotal * GC_FINISH_RATIO);
    }

    public long getMaxTotal() {
        return maxTotal;
    }

    public long getGcStart() {
        return gcStart;
    }

    public long getGcFinish() {
        return gcFinish;
    }

    @Override
    public String toString() {
        return String.format(
                "[ maxTotal=%s | gcStart=%s | gcFinish=%s ]",
                ByteSizes.formatBytes(maxTotal), ByteSizes.formatBytes(gcStart), ByteSizes.formatBytes(gcFinish)
        );
    }
}
