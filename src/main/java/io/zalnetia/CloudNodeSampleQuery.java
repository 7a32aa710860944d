package io.zalnetia;

import com.google.common.collect.Range;

import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCloudNode;

import java.time.Instant;
import java.util.Optional;

/**
 * Finds the last stored cloud node sample in a range.
 */
public interface CloudNodeSampleQuery {
    Optional<SequencedInstant> findSample(AnalyticsTypeForCloudNode type, String namespaceId, Range<Instant> range);
}
