package io.zalnetia;

import com.google.common.collect.Range;

import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCache;

import java.time.Instant;

/**
 * Reads the cache analytics: a series per cache or over all of them, and current totals.
 */
public interface CacheAnalyticsQuery {
    SampleSeries getSamples(AnalyticsTypeForCache cacheType, String cacheId, Range<Instant> range);

    SampleSeries getSamplesInRange(AnalyticsTypeForCache cacheType, Range<Instant> range);

    long getTotal(AnalyticsTypeForCache type, String cacheId);

    long getTotalAll(AnalyticsTypeForCache type);
}
