package io.zalnetia.objectStorage.client;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared by all storage operations: learns how fast each node of an account answers each kind of
 * operation, picks the nodes an operation asks first (fastest, with recent failures last) and how
 * long it waits for them before asking the others.
 */
public class OperationContext {

    /** Wait used before anything is known about the nodes asked. */
    static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);
    static final Duration MIN_TIMEOUT = Duration.ofSeconds(2);
    static final Duration MAX_TIMEOUT = Duration.ofSeconds(120);
    /** The wait is this many times the slowest chosen node's usual latency. */
    static final int LATENCY_FACTOR = 3;
    /** Slowest transfer rate still waited for: bytes per second added to the wait. */
    static final long MIN_BYTES_PER_SECOND = 256 * 1024;
    /** Weight of a new sample in the moving average of latencies. */
    private static final double ALPHA = 0.3;

    /**
     * What an operation is doing, which sets how much is transferred per node.
     */
    public static class Phase {
        public static final Phase IDLE = new Phase();

        /** Bytes moved per node in this phase. */
        public long getBytes() {
            return 0;
        }

        /** One attempt of this phase that ended with the given status code. */
        public Attempt at(long statusCode) {
            return new Attempt(this, statusCode);
        }
    }

    /**
     * A data transfer: each node gets one fragment of the block.
     */
    public static final class DataSizes extends Phase {
        private final long fragmentSize;
        private final long blockSize;

        public DataSizes(long fragmentSize, long blockSize) {
            this.fragmentSize = fragmentSize;
            this.blockSize = blockSize;
        }

        @Override
        public long getBytes() {
            return fragmentSize;
        }

        public long getBlockSize() {
            return blockSize;
        }
    }

    public record Attempt(Phase phase, long statusCode) {
    }

    /**
     * Tells which indices must be among the chosen ones.
     */
    @FunctionalInterface
    public interface IndexFilter {
        boolean test(int index, String accountName, ObjectStorageOperationType type, Phase phase, int count);
    }

    private record Key(String accountName, ObjectStorageOperationType type, int index) {
    }

    private static final class NodeStats {
        double latencyMillis = -1;
        boolean lastFailed;
    }

    private final Map<Key, NodeStats> stats = new ConcurrentHashMap<>();

    private NodeStats stats(String accountName, ObjectStorageOperationType type, int index) {
        return stats.computeIfAbsent(new Key(String.valueOf(accountName), type, index), k -> new NodeStats());
    }

    /**
     * Records one attempt on a node. A success adds its latency, per byte-free unit: the time a
     * transfer of the phase's bytes at the slowest accepted rate would take is taken off first.
     */
    public void recordAttempt(Duration duration, boolean succeeded, int index, boolean customNode, String accountName,
                              ObjectStorageOperationType type, Attempt attempt) {
        var node = stats(accountName, type, index);
        synchronized (node) {
            node.lastFailed = !succeeded;
            if (succeeded) {
                double millis = Math.max(0, duration.toMillis() - transferMillis(attempt.phase()));
                node.latencyMillis = node.latencyMillis < 0 ? millis : ALPHA * millis + (1 - ALPHA) * node.latencyMillis;
            }
        }
    }

    /**
     * Chooses count of the n indices: first those the filter requires, then nodes that did not
     * fail last time before those that did, faster before slower, unknown nodes after known ones
     * of the same kind, lower index first on ties. The result is in the order chosen.
     */
    public List<Integer> selectIndices(String accountName, ObjectStorageOperationType type, Phase phase, int n, int count,
                                       IndexFilter filter) {
        List<Integer> required = new ArrayList<>();
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            (filter.test(i, accountName, type, phase, count) ? required : rest).add(i);
        }
        boolean[] failed = new boolean[Math.max(n, 0)];
        double[] latencies = new double[Math.max(n, 0)];
        for (int i : rest) {
            failed[i] = failedLast(accountName, type, i);
            latencies[i] = sortLatency(accountName, type, i);
        }
        rest.sort(Comparator.<Integer>comparingInt(i -> failed[i] ? 1 : 0)
                .thenComparingDouble(i -> latencies[i])
                .thenComparingInt(i -> i));
        List<Integer> chosen = new ArrayList<>(required);
        for (int i = 0; i < rest.size() && chosen.size() < count; i++) {
            chosen.add(rest.get(i));
        }
        return chosen;
    }

    /**
     * How long to wait for the chosen nodes: the slowest one's usual latency times
     * LATENCY_FACTOR plus the phase's transfer at the slowest accepted rate, kept within
     * MIN_TIMEOUT and MAX_TIMEOUT. With no latency known for a chosen node, DEFAULT_TIMEOUT plus
     * the transfer.
     */
    public Duration computeTimeout(String accountName, ObjectStorageOperationType type, Phase phase, List<Integer> indices) {
        double slowest = 0;
        for (int index : indices) {
            double latency = latency(accountName, type, index);
            if (latency < 0) {
                return clamp(DEFAULT_TIMEOUT.toMillis() + transferMillis(phase));
            }
            slowest = Math.max(slowest, latency);
        }
        return clamp((long) (slowest * LATENCY_FACTOR) + transferMillis(phase));
    }

    private static Duration clamp(long millis) {
        return Duration.ofMillis(Math.min(MAX_TIMEOUT.toMillis(), Math.max(MIN_TIMEOUT.toMillis(), millis)));
    }

    private static long transferMillis(Phase phase) {
        return phase == null ? 0 : phase.getBytes() * 1000 / MIN_BYTES_PER_SECOND;
    }

    private double latency(String accountName, ObjectStorageOperationType type, int index) {
        var node = stats.get(new Key(String.valueOf(accountName), type, index));
        if (node == null) {
            return -1;
        }
        synchronized (node) {
            return node.latencyMillis;
        }
    }

    private double sortLatency(String accountName, ObjectStorageOperationType type, int index) {
        double latency = latency(accountName, type, index);
        return latency < 0 ? Double.MAX_VALUE : latency;
    }

    private boolean failedLast(String accountName, ObjectStorageOperationType type, int index) {
        var node = stats.get(new Key(String.valueOf(accountName), type, index));
        if (node == null) {
            return false;
        }
        synchronized (node) {
            return node.lastFailed;
        }
    }
}
