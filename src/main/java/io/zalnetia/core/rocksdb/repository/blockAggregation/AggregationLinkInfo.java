package io.zalnetia.core.rocksdb.repository.blockAggregation;

/**
 * The part of an aggregated object that a removed link covered: its first part index and its part
 * count. Either may be null when unknown.
 */
public class AggregationLinkInfo {
    private final Integer start;
    private final Integer end;

    public AggregationLinkInfo(Integer start, Integer end) {
        this.start = start;
        this.end = end;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "AggregationLinkInfo[start=" + start + ", end=" + end + "]";
    }
}
