package io.zalnetia;

import com.google.common.collect.Range;

import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;

import java.time.Instant;

/**
 * Reads the volume analytics: a series per namespace or over all of them, and running totals.
 */
public interface VolumeAnalyticsQuery {
    SampleSeries getSamples(AnalyticsTypeForVolume volumeType, String namespaceId, Range<Instant> range);

    SampleSeries getSamplesInRange(AnalyticsTypeForVolume volumeType, Range<Instant> range);

    long getTotal(AnalyticsTypeForVolume type, String namespaceId);

    long getTotalAll(AnalyticsTypeForVolume type);
}
