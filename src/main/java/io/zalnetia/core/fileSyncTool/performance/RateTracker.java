package io.zalnetia.core.fileSyncTool.performance;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures one kind of operation (reads, writes, copies, seeks) done under a name such as a file
 * path. record(name) marks the start of an operation and recordAmount(name, amount) its end with
 * the amount it moved; a negative amount (end of stream) counts as 0. snapshot returns what was
 * measured since the previous snapshot; time of operations still running is counted up to then.
 */
public final class RateTracker {

    public record Snapshot(long activeNanos, long amount, long count) {
    }

    private final Map<String, Long> started = new HashMap<>();
    private long activeNanos;
    private long amount;
    private long count;

    public synchronized void record(String name) {
        started.put(name, System.nanoTime());
    }

    public synchronized void recordAmount(String name, long amount) {
        final Long start = started.remove(name);
        if (start != null) {
            activeNanos += Math.max(0, System.nanoTime() - start);
        }
        this.amount += Math.max(0, amount);
        this.count++;
    }

    public synchronized Snapshot snapshot(long now) {
        long active = activeNanos;
        for (var entry : started.entrySet()) {
            active += Math.max(0, now - entry.getValue());
            entry.setValue(now);
        }
        final var snapshot = new Snapshot(active, amount, count);
        activeNanos = 0;
        amount = 0;
        count = 0;
        return snapshot;
    }
}
