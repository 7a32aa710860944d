/*
 * Read-side contract for stored platform volume analytics, per-namespace stats, clearing and
 * overall totals.
 */
package io.zalnetia;

import java.util.List;

public interface AnalyticsBackend {
    List<PlatformVolumeAnalytics> getSnapshots();

    void clearSnapshots(String namespaceId);

    VolumeAnalytics getStats(String namespaceId);

    long totalCapacity();

    long totalSize();
}
