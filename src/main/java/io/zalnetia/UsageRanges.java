package io.zalnetia;

import com.google.common.collect.Range;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import io.zalnetia.client.model.Volume;
import io.zalnetia.common.model.TimestampedValue;
import io.zalnetia.common.model.VolumeSnapshot;
import io.zalnetia.common.util.CommonUtils;

/**
 * Collects functions for fetching usage time ranges.
 */
public class UsageRanges {

	/**
	 * @param volume fetch ranges for this volume
	 * @param fromMillis lower bound (null = include all occurrences prior to toMillis)
	 * @param toMillis upper bound (will default to current time if missing or if future)
	 */
	public static List<TimestampedValue> listUsage(ZalnetiaSession session, Volume volume, String fromMillis, String toMillis) {
		var range = timeRange(fromMillis, toMillis);
		// Null history values are reported as 0.
		return session.getHistoryRange(volume.getNamespaceId(), range).entrySet().stream()
				.map(e -> new TimestampedValue(
					e.getKey(),
					e.getValue() == null ? 0 : e.getValue(),
					false
				)).collect(Collectors.toList());
	}

	public static Range<Instant> timeRange(String fromMillis, String toMillis) {
		var now = Instant.now();
		var from = fromMillis != null ? Instant.ofEpochMilli(CommonUtils.parseIsoMillis(fromMillis)) : null;
		var to = toMillis != null ? Instant.ofEpochMilli(CommonUtils.parseIsoMillis(toMillis)) : null;
		// A missing or future upper bound becomes now.
		if (to == null) to = now;
		if (to.isAfter(now)) to = now;
		// A lower bound after the upper bound makes Range.closed throw IllegalArgumentException;
		// without a lower bound the range is open below.
		if (from != null) return Range.closed(from, to);
		else return Range.atMost(to);
	}

	/**
	 * Lists volume's snapshots.
	 */
	public static List<VolumeSnapshot> listSnapshots(ZalnetiaSession session, String volumeId) throws ZalnetiaException {
		// Timestamps are epoch milliseconds; Stream.toList returns an unmodifiable list.
		return session.listAvailabilityForNode(volumeId)
				.stream()
				.map(av -> new VolumeSnapshot(av.getRollbackId(),
						av.getVolumeId(),
						Instant.ofEpochMilli(av.getStartDate()),
						av.getRollbackTs()
					))
				.toList();
	}

}
