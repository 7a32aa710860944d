/*
 * Measures the combined throughput of registered transfers as a moving average of per-second
 * speeds. A one-thread scheduler runs tick every second: it drops transfers idle for ten minutes,
 * turns the bytes counted since the previous tick into bytes per second and pushes that into a
 * window of speedMovingAverageSeconds values. addBytes counts bytes only for registered ids, and
 * getAverageSpeed returns the window mean. The byte counter, the tick time and the window share
 * one lock, and close stops the ticker.
 */
package io.zalnetia;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

public final class MovingAverageSpeedTracker implements AutoCloseable {
    private static final Duration TICK_INTERVAL = Duration.ofSeconds(1);
    private static final Duration IDLE_TIMEOUT = Duration.ofMinutes(10);

    private final Object lock;
    private final ScheduledExecutorService ticker;
    private final DescriptiveStatistics speedHistory;
    private final ConcurrentMap<String, Long> activeTransfers;

    private long bytesSinceTick;
    private long lastTickNanos;

    public MovingAverageSpeedTracker(String cloudId, int speedMovingAverageSeconds) {
        if (speedMovingAverageSeconds < 1) {
            throw new IllegalArgumentException("speedMovingAverageSeconds must be positive");
        }

        this.lock = new Object();
        this.ticker = createTicker(cloudId);
        // Keeps only the last speedMovingAverageSeconds values; with 5, the mean covers the five
        // newest ticks.
        this.speedHistory = new DescriptiveStatistics(speedMovingAverageSeconds);
        this.activeTransfers = new ConcurrentHashMap<>();
        this.bytesSinceTick = 0L;
        this.lastTickNanos = System.nanoTime();
        // The first tick runs one second after construction, then every second.
        this.ticker.scheduleAtFixedRate(this::tick, TICK_INTERVAL.toNanos(), TICK_INTERVAL.toNanos(), TimeUnit.NANOSECONDS);
    }

    private static ScheduledExecutorService createTicker(String cloudId) {
        ScheduledThreadPoolExecutor ticker = new ScheduledThreadPoolExecutor(
                1,
                Thread.ofPlatform()
                        .name("USS-Ticker-%s".formatted(cloudId))
                        .factory(),
                new ThreadPoolExecutor.DiscardPolicy());
        // With both policies off, shutdown drops queued and periodic ticks instead of running
        // them.
        ticker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        ticker.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        return ticker;
    }

    public void startTransfer(String transferId) {
        long now = System.nanoTime();
        // Restarting an id resets its start time. The 10-minute timeout counts from that start
        // or from the last bytes, whichever is later.
        activeTransfers.put(transferId, now);
    }

    public void addBytes(String transferId, long bytes) {
        if (bytes < 0L) {
            throw new IllegalArgumentException("negative bytes in update: %d".formatted(bytes));
        }

        synchronized (lock) {
            // computeIfPresent stamps the id with the current time and returns null for ids never
            // started, already ended or expired, so their bytes are not counted.
            if (activeTransfers.computeIfPresent(transferId, (id, lastNanos) -> System.nanoTime()) != null) {
                // Throws ArithmeticException instead of wrapping if the count would overflow a
                // long.
                bytesSinceTick = Math.addExact(bytesSinceTick, bytes);
            }
        }
    }

    public void endTransfer(String transferId) {
        activeTransfers.remove(transferId);
    }

    public double getAverageSpeed() {
        synchronized (lock) {
            // Returns 0 until the first tick has stored a speed.
            return speedHistory.getN() != 0L ? speedHistory.getMean() : 0;
        }
    }

    private void tick() {
        synchronized (lock) {
            long now = System.nanoTime();
            // Each value is the start or last-bytes time, so entries idle for ten minutes or more
            // are dropped here.
            activeTransfers.values().removeIf(startNanos -> now - startNanos >= IDLE_TIMEOUT.toNanos());

            // Speed divides by the measured gap, not a fixed second: 3,000,000 bytes over a 1.5 s
            // gap gives 2,000,000 bytes/s.
            double elapsedSeconds = (now - lastTickNanos) / 1_000_000_000d;
            if (elapsedSeconds > 0) {
                double speed = bytesSinceTick / elapsedSeconds;
                speedHistory.addValue(speed);
                bytesSinceTick = 0L;
                lastTickNanos = System.nanoTime();
            }
        }
    }

    @Override
    public void close() {
        ticker.close();
    }
}
