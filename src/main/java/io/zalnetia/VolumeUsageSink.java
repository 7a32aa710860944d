package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;

/**
 * Receives the volume events counted by the analytics: an object per event, with or without a
 * size, added or removed.
 */
public interface VolumeUsageSink {
    void addObject(AnalyticsTypeForVolume volumeType, String namespaceId, String objectId);

    void addObjectWithSize(AnalyticsTypeForVolume volumeType, String namespaceId, String objectId, long size);

    void removeObjectWithSize(AnalyticsTypeForVolume volumeType, String namespaceId, String objectId, long size);

    void removeObject(AnalyticsTypeForVolume volumeType, String namespaceId, String objectId);
}
