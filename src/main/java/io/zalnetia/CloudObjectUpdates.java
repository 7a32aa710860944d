package io.zalnetia;

import com.google.common.collect.Range;
import com.google.common.collect.TreeRangeMap;

import io.zalnetia.objectStorage.client.messages.ResponseType;

import java.util.EnumMap;
import java.util.LongSummaryStatistics;
import java.util.Map;

/**
 * One provider's cloud object changes of one day for a volume: objects added and removed with
 * their sizes, responses by type, timed-out deletes, and latency statistics per fragment size
 * range of StorageAccessor.FRAGMENT_RANGES.
 */
public class CloudObjectUpdates {
    private long dataObjectsAdded;
    private long dataSizeAdded;
    private long dataObjectsRemoved;
    private long dataSizeRemoved;
    private final Map<ResponseType, Long> responseCounts = new EnumMap<>(ResponseType.class);
    private long responseBytes;
    private long deleteCount;
    private long deleteBytes;
    private final TreeRangeMap<Long, LongSummaryStatistics> sizeHistogram = TreeRangeMap.create();

    public CloudObjectUpdates() {
        for (Range<Long> range : StorageAccessor.FRAGMENT_RANGES.asRanges()) {
            sizeHistogram.put(range, new LongSummaryStatistics());
        }
    }

    public void recordAddition(long size) {
        dataObjectsAdded++;
        dataSizeAdded += size;
    }

    public void recordRemoval(long size) {
        dataObjectsRemoved++;
        dataSizeRemoved += size;
    }

    /**
     * Every response is counted by type; the bytes of those that are not OK add to the error size.
     */
    public void recordResponse(ResponseType type, long size) {
        responseCounts.merge(type, 1L, Long::sum);
        if (type != ResponseType.OK) {
            responseBytes += size;
        }
    }

    public void recordDelete(long size) {
        deleteCount++;
        deleteBytes += size;
    }

    /**
     * Adds one latency sample to the statistics of the size range holding {@code size}; a size
     * outside every range is not counted.
     */
    public void recordSize(long size, Long latency) {
        LongSummaryStatistics stats = sizeHistogram.get(size);
        if (stats != null && latency != null) {
            stats.accept(latency);
        }
    }

    public long getDataObjectsAdded() {
        return dataObjectsAdded;
    }

    public long getDataSizeAdded() {
        return dataSizeAdded;
    }

    public long getDataObjectsRemoved() {
        return dataObjectsRemoved;
    }

    public long getDataSizeRemoved() {
        return dataSizeRemoved;
    }

    public Map<ResponseType, Long> getResponseCounts() {
        return responseCounts;
    }

    public long getResponseBytes() {
        return responseBytes;
    }

    public long getDeleteCount() {
        return deleteCount;
    }

    public long getDeleteBytes() {
        return deleteBytes;
    }

    public TreeRangeMap<Long, LongSummaryStatistics> getSizeHistogram() {
        return sizeHistogram;
    }
}
