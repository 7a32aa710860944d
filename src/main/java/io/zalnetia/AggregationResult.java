package io.zalnetia;

/**
 * An aggregation ready for upload. A pending result leaves part of the last block for the next
 * aggregation, so that block is fed again.
 */
public class AggregationResult {
    private final Aggregation aggregation;
    private final boolean pending;

    public AggregationResult(Aggregation aggregation, boolean pending) {
        this.aggregation = aggregation;
        this.pending = pending;
    }

    public Aggregation getAggregation() {
        return aggregation;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isComplete() {
        return !pending;
    }
}
