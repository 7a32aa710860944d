package io.zalnetia.core.rocksdb.repository.analytics.type;

/**
 * This interface represents an analytics type.
 * <p>
 * An analytics type can be used to aggregate a given statistic for a given node
 * and a given bucket (time slot of a fixed duration.)
 */
public sealed interface AnalyticsType
        permits AnalyticsTypeForVolume, AnalyticsTypeForCache, AnalyticsTypeForCloudNode {

    /**
     * Get the ID of the type.
     */
    String getID();

    /**
     * Combine an old value with a new value.
     */
    long combine(long oldValue, long newValue);
}
