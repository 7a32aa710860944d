package io.zalnetia;

import java.util.List;

/**
 * Read and removal access to volume analytics kept per namespace.
 */
public interface AnalyticsBackend {
    List<PlatformVolumeAnalytics> getAll();

    void removeNamespace(String namespaceId);

    VolumeAnalytics getVolumeAnalytics(String namespaceId);

    long getTotalSpace();

    long getObjectCount();
}
