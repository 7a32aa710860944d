/*
 * Estimates transfer speed from transfers reported at start and stop. Overlapping transfers share
 * a TransferGroup, opened when the active count rises from zero and ended when it falls back to
 * zero. computeSpeed adds the bytes of the last 30 seconds, estimating running transfers from a
 * ring of recent per-transfer speeds, and divides by the time groups were active in that window. A
 * daemon timer runs every 30 seconds to add idle samples, prune old transfers and optionally print
 * statistics, all under the same lock.
 */
package io.zalnetia;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferSpeedTracker implements AutoCloseable {
    private static final long windowMillis = 30_000L;
    private static final long staleMillis = 10 * 60_000L;
    private static final int sampleCount = 3;
    private static final double minSpeed = 1;

    static class TransferGroup {
        long createdAt;
        long endedAt;

        TransferGroup() {
            createdAt = System.currentTimeMillis();
        }
    }

    /**
     * Takes whichever group is current at construction, so startTransfer creates it only after
     * opening a group.
     */
    class Transfer {
        TransferGroup group;
        long startedAt;
        long endedAt;
        long bytes;

        Transfer() {
            group = currentGroup;
            startedAt = System.currentTimeMillis();
        }
    }

    private final Object lock = new Object();

    private final Timer timer;
    private final boolean logEnabled;
    private final String name;

    /**
     * Number of started transfers not yet stopped, replaced or expired; it decides when groups
     * open and close.
     */
    private int activeCount;
    private TransferGroup currentGroup;
    private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();
    /**
     * Ring of the last three per-transfer speeds in bytes per millisecond, overwritten at
     * sampleIndex.
     */
    private final double[] speedSamples;
    private int sampleIndex;
    private long lastActivity;

    public TransferSpeedTracker(String name, boolean enabled) {
        logEnabled = enabled;
        this.name = name;
        this.speedSamples = new double[sampleCount];
        timer = new Timer("Timer-" + name, true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (lock) {
                    long now = System.currentTimeMillis();
                    long windowStart = now - windowMillis;
                    // lastActivity starts at 0, so a zero sample is added whenever no transfer
                    // stopped in the last window, pulling the average down while idle.
                    if (lastActivity < now - windowMillis)
                        addSample(0);

                    // Ended transfers stay until they end before the window so computeSpeed can
                    // still count them; pending ones older than ten minutes are dropped.
                    transfers.entrySet().removeIf(o -> {
                        if (o.getValue().endedAt != 0)
                            return o.getValue().endedAt < windowStart;

                        // drop pending transfers that were never stopped
                        if (o.getValue().startedAt < now - staleMillis) {
                            System.err.println("Removing out-of-date transfer '" + o.getKey() + "'");

                            --activeCount;
                            if (activeCount == 0)
                                o.getValue().group.endedAt = now;
                            return true;
                        }
                        return false;
                    });

                    if (enabled)
                        printStatistics();
                }
            }
        }, windowMillis, windowMillis);
    }

    public void startTransfer(String id) {
        synchronized (lock) {
            var oldTransfer = transfers.get(id);
            // A replaced pending transfer is counted down first; if that empties the count, its
            // group is ended and the new transfer opens a fresh group.
            if (oldTransfer != null && oldTransfer.endedAt == 0) {
                log("Pending transfer replaced by new one");
                var now = System.currentTimeMillis();
                --activeCount;
                if (activeCount == 0)
                    oldTransfer.group.endedAt = now;

            }

            if (activeCount++ == 0) {
                log("Transfer started in new group");
                currentGroup = new TransferGroup();
            } else {
                log("Transfer started in current group");
            }

            transfers.put(id, new Transfer());
        }
    }

    public void stopTransfer(String id, long bytes, boolean terminated) {
        synchronized (lock) {
            var transfer = transfers.get(id);
            var now = System.currentTimeMillis();
            lastActivity = now;

            // lastActivity is already updated, even when the stop is ignored for an unknown or
            // already ended id.
            if (transfer == null || transfer.endedAt != 0) {
                log("Transfer stop ignored for " + id);
                return;
            }

            --activeCount;
            if (activeCount == 0)
                transfer.group.endedAt = now;

            if (terminated) {
                log("Transfer terminated " + bytes + " bytes in " + (now - transfer.startedAt) + " ms");

                transfer.bytes = bytes;
                transfer.endedAt = now;

                // The sample is bytes per millisecond; a zero-length transfer adds none.
                var elapsed = (double)(transfer.endedAt - transfer.startedAt);
                if (elapsed > 0)
                    addSample(transfer.bytes / elapsed);

            } else {
                // A stop with terminated false adds no sample and leaves nothing for computeSpeed.
                transfers.remove(id);
            }
        }
    }

    public double computeSpeed(boolean cleanup) {
        synchronized (lock) {
            var groups = new LinkedList<TransferGroup>();
            var now = System.currentTimeMillis();
            var windowStart = now - windowMillis;
            long deltaTime = 0;
            long deltaBytes = 0;

            for (var transfer : transfers.values()) {
                if (transfer.endedAt == 0) {
                    // Running transfer: average sample speed times its time inside the window;
                    // samples 100, 200 and 0 give 100 bytes/ms, so 5,000 ms adds 500,000 bytes.
                    var duration = (transfer.startedAt > windowStart ? now - transfer.startedAt : windowMillis);
                    deltaBytes += (long)(averageSampleSpeed() * duration);
                    if (!groups.contains(transfer.group)) {
                        // Each group's active time is counted once, so overlapping transfers add
                        // bytes but not time.
                        deltaTime += (transfer.group.createdAt > windowStart ? now - transfer.group.createdAt : windowMillis);
                        groups.add(transfer.group);
                    }
                } else if (transfer.endedAt > windowStart && transfer.startedAt != transfer.endedAt) {
                    var duration = transfer.endedAt - transfer.startedAt;
                    // A transfer that began before the window counts its bytes pro rata: 4,000,000
                    // bytes over 40,000 ms, ending 20,000 ms into the window, adds 2,000,000.
                    deltaBytes += (transfer.startedAt > windowStart
                            ? transfer.bytes
                            : transfer.bytes * (transfer.endedAt - windowStart) / duration);
                    if (!groups.contains(transfer.group)) {
                        var groupEnd = (transfer.group.endedAt != 0 ? transfer.group.endedAt : now);
                        deltaTime += (transfer.group.createdAt > windowStart ? groupEnd - transfer.group.createdAt : groupEnd - windowStart);
                        groups.add(transfer.group);
                    }
                }
            }

            // Scales bytes per millisecond to bytes per second: 2,000,000 bytes over 20,000 ms
            // gives 100,000.
            var speed = (deltaTime != 0 ? (deltaBytes * 1000L) / (double)deltaTime : 0);
            // While any transfer is running the result is at least 1.
            if (activeCount > 0)
                speed = Math.max(speed, minSpeed);

            // Cleanup forgets all transfers but keeps the speed samples and the current group.
            if (cleanup) {
                transfers.clear();
                activeCount = 0;
            }

            return speed;
        }
    }

    @Override
    public void close() {
        timer.cancel();
    }

    private double averageSampleSpeed() {
        // Always divides by three, so unused slots count as zero.
        return Arrays.stream(speedSamples).sum() / (double)sampleCount;
    }

    private void addSample(double speed) {
        speedSamples[sampleIndex] = speed;
        sampleIndex = (sampleIndex + 1) % sampleCount;
        // Bytes per millisecond divided by 1000 equals megabytes per second.
        log("Adding sample speed " + String.format("%.4f MB/s", speed / 1000.0));
    }

    private void log(String message) {
        if (logEnabled) {
            System.err.println("STAT " + name + " : " + message);
        }
    }

    private void printStatistics() {
        // Locks on the class so reports from several trackers print without interleaving.
        synchronized (TransferSpeedTracker.class) {
            var pending = new AtomicInteger();
            var terminated = new AtomicInteger();
            var groups = new HashSet<TransferGroup>();
            System.out.println("### " + name + " speed statistics ###");

            transfers.forEach((id, transfer) -> {
                groups.add(transfer.group);
                if (transfer.endedAt == 0)
                    pending.getAndIncrement();
                else
                    terminated.getAndIncrement();
            });

            var sampleSpeed = averageSampleSpeed() / 1000;
            System.out.println("Average speed per thread: " + String.format("%.4f MB/s", sampleSpeed));
            System.out.println("Number of transfers: " + transfers.size());
            System.out.println("Number of groups: " + groups.size());
            System.out.println("Pending transfers: " + pending);
            System.out.println("Terminated transfers: " + terminated);
            System.out.println();
        }
    }
}
