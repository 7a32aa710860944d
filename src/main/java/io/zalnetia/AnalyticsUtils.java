/*
 * Static helpers for analytics endpoints. One turns optional ISO time strings into a Guava range
 * of instants capped at the current time, and one converts usage samples to a Vert.x JSON array.
 * Two more read byte totals from the session's volume stats, either across everything when the id
 * is null or for a single id. The methods share no state and can be called in any order.
 */
package io.zalnetia;

import com.google.common.collect.Range;

import io.zalnetia.common.model.TimestampedValue;
import io.zalnetia.common.model.cache.DiskSpace;
import io.zalnetia.common.model.volume.TransferStats;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCache;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;
import io.vertx.core.json.JsonArray;

import java.time.Instant;
import java.util.List;

public class AnalyticsUtils {

    /**
     * Both bounds are optional. A missing `to`, or one later than now, becomes now, so the range
     * never reaches into the future. A given `from` yields the half-open range [from, to), which
     * is empty when from equals to; Guava's closedOpen throws IllegalArgumentException if from is
     * later than to, for example a `from` in the future. Without `from` the range is unbounded
     * below, e.g. from=null and to=null give atMost(now).
     */
    public static Range<Instant> parseTimeRange(String from, String to) {
        Instant fromInstant = from == null ? null : Instant.ofEpochMilli(CommonUtils.parseIsoMillis(from));
        // Taken once and used for both the default and the clamp, so both compare against the same
        // instant.
        Instant now = Instant.now();
        Instant toInstant = to == null ? null : Instant.ofEpochMilli(CommonUtils.parseIsoMillis(to));
        if (toInstant == null)
            toInstant = now;
        else if (toInstant.isAfter(now))
            toInstant = now;

        Range<Instant> range;
        if (fromInstant != null)
            range = Range.closedOpen(fromInstant, toInstant);
        else
            range = Range.atMost(toInstant);
        return range;
    }

    /**
     * Keeps the list's order. Each sample's timestamp, value and flag go through TimestampedValue
     * so the JSON shape is the one that class produces. An empty list gives an empty array.
     */
    public static JsonArray toJsonArray(List<UsageSample> metrics) {
        JsonArray samplesArray = new JsonArray();

        metrics.stream().map(m -> new TimestampedValue(m.getTimestamp(), m.getValue(), m.isFlagged())).map(TimestampedValue::toJson)
                .forEach(samplesArray::add);
        return samplesArray;
    }

    /**
     * A null id sums each type over all volumes with getTotalAll; otherwise getTotal restricts it
     * to that volume. In both branches the six totals are passed positionally, so their order must
     * match the TransferStats constructor.
     */
    public static TransferStats volumeAnalytics(ZalnetiaSession zalnetiaSession, String volumeId) {
        if (volumeId == null) {
            long zalnetiaRead = zalnetiaSession.getVolumeStats().getTotalAll(AnalyticsTypeForVolume.ZALNETIA_READ);
            long zalnetiaWrite = zalnetiaSession.getVolumeStats().getTotalAll(AnalyticsTypeForVolume.ZALNETIA_WRITE);
            long bandwidthRead = zalnetiaSession.getVolumeStats().getTotalAll(AnalyticsTypeForVolume.BANDWIDTH_READ);
            long bandwidthWrite = zalnetiaSession.getVolumeStats().getTotalAll(AnalyticsTypeForVolume.BANDWIDTH_WRITE);
            long downloadSize = zalnetiaSession.getVolumeStats().getTotalAll(AnalyticsTypeForVolume.DOWNLOAD_SIZE);
            long uploadSize = zalnetiaSession.getVolumeStats().getTotalAll(AnalyticsTypeForVolume.UPLOAD_SIZE);
            return new TransferStats(zalnetiaRead, zalnetiaWrite, bandwidthRead, bandwidthWrite, downloadSize, uploadSize);
        } else {
            long zalnetiaRead = zalnetiaSession.getVolumeStats().getTotal(AnalyticsTypeForVolume.ZALNETIA_READ, volumeId);
            long zalnetiaWrite = zalnetiaSession.getVolumeStats().getTotal(AnalyticsTypeForVolume.ZALNETIA_WRITE, volumeId);
            long bandwidthRead = zalnetiaSession.getVolumeStats().getTotal(AnalyticsTypeForVolume.BANDWIDTH_READ, volumeId);
            long bandwidthWrite = zalnetiaSession.getVolumeStats().getTotal(AnalyticsTypeForVolume.BANDWIDTH_WRITE, volumeId);
            long downloadSize = zalnetiaSession.getVolumeStats().getTotal(AnalyticsTypeForVolume.DOWNLOAD_SIZE, volumeId);
            long uploadSize = zalnetiaSession.getVolumeStats().getTotal(AnalyticsTypeForVolume.UPLOAD_SIZE, volumeId);
            return new TransferStats(zalnetiaRead, zalnetiaWrite, bandwidthRead, bandwidthWrite, downloadSize, uploadSize);
        }
    }

    /**
     * Same pattern as volumeAnalytics, with the cache types for used and free space, also read
     * through getVolumeStats(); a null id gives totals over all locations.
     */
    public static DiskSpace cacheAnalytics(ZalnetiaSession zalnetiaSession, String locationId) {
        if (locationId == null) {
            long usedSpace = zalnetiaSession.getVolumeStats().getTotalAll(AnalyticsTypeForCache.USED_SPACE);
            long freeSpace = zalnetiaSession.getVolumeStats().getTotalAll(AnalyticsTypeForCache.FREE_SPACE);
            return new DiskSpace(usedSpace, freeSpace);
        } else {
            long usedSpace = zalnetiaSession.getVolumeStats().getTotal(AnalyticsTypeForCache.USED_SPACE, locationId);
            long freeSpace = zalnetiaSession.getVolumeStats().getTotal(AnalyticsTypeForCache.FREE_SPACE, locationId);
            return new DiskSpace(usedSpace, freeSpace);
        }
    }

}
