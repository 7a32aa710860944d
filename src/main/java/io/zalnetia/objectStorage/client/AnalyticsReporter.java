/*
 * Declares the sink for storage analytics: events, values and failures keyed by a volume analytics
 * type and a group id, byte-counting timers, and one record per storage request.
 * BaseOperation.recordAnalytics fills recordRequest, passing the zone id as the bucket, a storage
 * class that may be null and an account name that is never empty.
 */
package io.zalnetia.objectStorage.client;

import io.zalnetia.ByteCountListener;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;

import java.time.Duration;

public interface AnalyticsReporter {

  void recordEvent(AnalyticsTypeForVolume atype, String groupId, String type);

  void recordValue(
      AnalyticsTypeForVolume atype, String groupId, String collectionId, long value);

  void recordFailure(AnalyticsTypeForVolume atype, String groupId, String type);

  ByteCountListener startTimer(AnalyticsTypeForVolume atype, String groupId, String type);

  long now();

  Duration toDuration(long timer);

  void recordRequest(String cloudName,
                     String account,
                     String bucket,
                     String storageClass,
                     String operationType,
                     String objectName,
                     int httpCode,
                     Duration latency,
                     String state,
                     String errorMessage);
}
