/*
 * Read-side analytics contract joining cache, cloud-node and volume queries with snapshot, restore
 * and flush-interval timing.
 */
package io.zalnetia;

import java.time.Duration;
import java.time.Instant;

public interface AnalyticsService extends CacheAnalyticsQuery, CloudNodeSampleQuery, VolumeAnalyticsQuery {
    AnalyticsSnapshot snapshot();

    void restore(AnalyticsSnapshot snapshot);

    Duration getFlushInterval();

    Instant alignTime(Instant instant);
}
