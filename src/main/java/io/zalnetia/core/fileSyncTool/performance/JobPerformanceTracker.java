/*
 * Measures a running job's read, write, flush and seek activity as rolling statistics and
 * cumulative totals. start creates one RateTracker per activity and a single-thread ticker that
 * runs sample every second, while the record methods feed the current trackers from any thread.
 * Each tick turns tracker snapshots into rates and flush-relative ratios, held in 30-value windows
 * for buildReport, and adds to the totals that snapshot exports. One lock guards all state.
 */
package io.zalnetia.core.fileSyncTool.performance;

import io.zalnetia.JobConfig;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPerformanceData;

import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

public final class JobPerformanceTracker implements PerformanceListener, AutoCloseable {

    /**
     * Each DescriptiveStatistics below keeps only its latest 30 values and drops the oldest once
     * full, which at one tick per second is about the last 30 seconds.
     */
    public static final int WINDOW_SIZE = 30;
    private static final Duration TICK_INTERVAL = Duration.ofSeconds(1);

    private final Object lock = new Object();

    private String jobName;

    private RateTracker readTracker;
    private RateTracker writeTracker;
    private RateTracker flushTracker;
    private RateTracker seekTracker;
    private Supplier<SampleSnapshot> sampleSupplier;

    /**
     * Count from the latest non-empty sample snapshot; resetCounters leaves it alone, so it
     * survives snapshotAndReset.
     */
    private long lastSampleCount;

    /**
     * Cumulative since start or the last snapshotAndReset. flushCount, readCount and seekCount sum
     * the trackers' active nanoseconds, while readTotal and writeTotal sum amounts and flushTotal
     * sums flush counts.
     */
    private long totalElapsedNanos;
    private long flushCount;
    private long readCount;
    private long seekCount;
    private long readTotal;
    private long writeTotal;
    private long flushTotal;
    private double peakWriteRate;
    private long sampleTotalBytes;
    private long sampleCount;
    private long sampleFlaggedCount;
    /**
     * Reset to Long.MAX_VALUE so the first sample lowers it; buildSnapshot reports 0 while no
     * sample has been taken.
     */
    private long minSampleValue;

    private final DescriptiveStatistics readRateStats = new DescriptiveStatistics(WINDOW_SIZE);
    private final DescriptiveStatistics writeRateStats = new DescriptiveStatistics(WINDOW_SIZE);
    private final DescriptiveStatistics writeSumStats = new DescriptiveStatistics(WINDOW_SIZE);
    private final DescriptiveStatistics flushSumStats = new DescriptiveStatistics(WINDOW_SIZE);
    private final DescriptiveStatistics elapsedStats = new DescriptiveStatistics(WINDOW_SIZE);
    private final DescriptiveStatistics readMinRatioStats = new DescriptiveStatistics(WINDOW_SIZE);
    private final DescriptiveStatistics readMaxRatioStats = new DescriptiveStatistics(WINDOW_SIZE);
    private final DescriptiveStatistics idleRatioStats = new DescriptiveStatistics(WINDOW_SIZE);
    private final DescriptiveStatistics flushRateStats = new DescriptiveStatistics(WINDOW_SIZE);
    private final DescriptiveStatistics seekRatioStats = new DescriptiveStatistics(WINDOW_SIZE);
    private final DescriptiveStatistics sampleValueStats = new DescriptiveStatistics(WINDOW_SIZE);
    private final DescriptiveStatistics sampleFlagStats = new DescriptiveStatistics(WINDOW_SIZE);

    private long lastTickNanos;
    /**
     * Non-null only between start and close; start, sample and buildReport all test it as the
     * running flag.
     */
    private ScheduledExecutorService executor;

    public JobPerformanceTracker start(String name, String jobName) {
        synchronized (lock) {
            // A second start while running does nothing and ignores its arguments; after close, it
            // builds fresh trackers and counters.
            if (executor == null) {
                final var now = System.nanoTime();
                this.jobName = jobName;
                this.readTracker = new RateTracker();
                this.writeTracker = new RateTracker();
                this.flushTracker = new RateTracker();
                this.seekTracker = new RateTracker();
                this.lastTickNanos = now;
                resetCounters();
                // The thread name combines both arguments: jobName "sync" and name "perf" give
                // "JPS-Ticker-sync-perf".
                executor = createTickerExecutor(jobName + "-" + name);
                executor.scheduleAtFixedRate(this::sample,
                        TICK_INTERVAL.toNanos(), TICK_INTERVAL.toNanos(), TimeUnit.NANOSECONDS);
            }
        }
        return this;
    }

    private static ScheduledExecutorService createTickerExecutor(String name) {
        ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor(
                1,
                Thread.ofPlatform()
                        .name("JPS-Ticker-%s".formatted(name))
                        .factory(),
                new ThreadPoolExecutor.DiscardPolicy()
        );
        // With both shutdown policies off, shutdown cancels the pending periodic tick, and
        // DiscardPolicy silently drops tasks submitted afterwards instead of throwing
        // RejectedExecutionException.
        e.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        e.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        return e;
    }

    /**
     * Each record method reads the tracker reference under the lock and uses it outside the lock;
     * after close the reference is null and the event is dropped.
     */
    public void recordFlush(String name) {
        final RateTracker flushTracker;
        synchronized (lock) {
            flushTracker = this.flushTracker;
        }
        if (flushTracker != null) {
            flushTracker.record(name);
        }
    }

    public void recordFlushEvent(String name) {
        final RateTracker flushTracker;
        synchronized (lock) {
            flushTracker = this.flushTracker;
        }
        if (flushTracker != null) {
            flushTracker.recordAmount(name, 0L);
        }
    }

    @Override
    public void recordSeek(String name) {
        final RateTracker seekTracker;
        synchronized (lock) {
            seekTracker = this.seekTracker;
        }
        if (seekTracker != null) {
            seekTracker.record(name);
        }
    }

    @Override
    public void recordSeekEvent(String name) {
        final RateTracker seekTracker;
        synchronized (lock) {
            seekTracker = this.seekTracker;
        }
        if (seekTracker != null) {
            seekTracker.recordAmount(name, 0L);
        }
    }

    @Override
    public void setSampleSupplier(Supplier<SampleSnapshot> sampleSupplier) {
        synchronized (lock) {
            this.sampleSupplier = sampleSupplier;
        }
    }

    public void recordRead(String name) {
        final RateTracker readTracker;
        synchronized (lock) {
            readTracker = this.readTracker;
        }
        if (readTracker != null) {
            readTracker.record(name);
        }
    }

    public void recordReadDuration(String name, long durationNanos) {
        final RateTracker readTracker;
        synchronized (lock) {
            readTracker = this.readTracker;
        }
        if (readTracker != null) {
            readTracker.recordAmount(name, durationNanos);
        }
    }

    public void recordWrite(String name) {
        final RateTracker writeTracker;
        synchronized (lock) {
            writeTracker = this.writeTracker;
        }
        if (writeTracker != null) {
            writeTracker.record(name);
        }
    }

    public void recordWriteDuration(String name, long durationNanos) {
        final RateTracker writeTracker;
        synchronized (lock) {
            writeTracker = this.writeTracker;
        }
        if (writeTracker != null) {
            writeTracker.recordAmount(name, durationNanos);
        }
    }

    // Runs once per tick: folds the trackers' snapshots into the rolling statistics and the totals.
    private void sample() {
        synchronized (lock) {
            // A tick that was already waiting when close cleared the executor returns here, before
            // it can touch the nulled trackers.
            if (executor == null) {
                return;
            }
            final var now = System.nanoTime();
            final var elapsed = now - lastTickNanos;
            // A zero or negative interval would make the rates divide by zero. The tick is skipped
            // without moving lastTickNanos, so the next tick covers that time.
            if (elapsed <= 0) {
                return;
            }

            final var readSnap = readTracker.snapshot(now);
            final var writeSnap = writeTracker.snapshot(now);
            final var flushSnap = flushTracker.snapshot(now);
            final var seekSnap = seekTracker.snapshot(now);

            final var flushDelta = flushSnap.activeNanos();
            final var seekDelta = seekSnap.activeNanos();
            final var elapsedSeconds = elapsed / 1_000_000_000.0;

            // Rates are per second: a write amount of 5,000,000 over an elapsed 1,250,000,000 ns
            // (1.25 s) records 4,000,000.
            readRateStats.addValue(readSnap.amount() / elapsedSeconds);
            writeRateStats.addValue(writeSnap.amount() / elapsedSeconds);
            // Unlike the other rates, this one is a share of the tick: 300 ms of flush activity in
            // a 1 s tick records 0.3.
            flushRateStats.addValue(flushDelta / (double) elapsed);
            writeSumStats.addValue(writeSnap.amount());
            flushSumStats.addValue(flushSnap.count());
            elapsedStats.addValue(elapsed);

            totalElapsedNanos += elapsed;
            flushCount += flushDelta;
            readCount += readSnap.activeNanos();
            seekCount += seekDelta;
            readTotal += readSnap.amount();
            writeTotal += writeSnap.amount();
            flushTotal += flushSnap.count();

            // The peak is the highest single-tick write rate since the last reset, not limited to
            // the window.
            final var currentWriteRate = writeSnap.amount() / elapsedSeconds;
            if (currentWriteRate > peakWriteRate) {
                peakWriteRate = currentWriteRate;
            }

            // The ratios divide by flush active time, so ticks with no flush activity add nothing
            // to them. For example, flush 200 ms, read 150 ms and seek 50 ms give readMin 0.75,
            // idle 0.25, readMax 0.5 and seek ratio 0.25.
            if (flushDelta > 0) {
                final var readMinRatio = Math.min(1.0, (double) readSnap.activeNanos() / flushDelta);
                final var readMaxRatio = Math.max(0.0, (double) (readSnap.activeNanos() - seekDelta) / flushDelta);
                readMinRatioStats.addValue(readMinRatio);
                idleRatioStats.addValue(Math.max(0.0, 1 - readMinRatio));
                readMaxRatioStats.addValue(readMaxRatio);
                if (sampleSupplier != null) {
                    seekRatioStats.addValue(Math.min(1.0, (double) seekDelta / flushDelta));
                }
            }

            if (sampleSupplier != null) {
                final var sampleSnap = sampleSupplier.get();
                // Null or zero-count snapshots are skipped entirely, so lastSampleCount keeps its
                // earlier value and the sample windows do not grow.
                if (sampleSnap != null && sampleSnap.count() > 0) {
                    sampleValueStats.addValue(sampleSnap.value());
                    lastSampleCount = sampleSnap.count();
                    // Storing 1 or 0 makes the window mean the share of recent ticks with a
                    // flagged snapshot; 3 flagged out of 30 gives 0.1.
                    sampleFlagStats.addValue(sampleSnap.flagged() > 0 ? 1.0 : 0.0);
                    sampleTotalBytes += sampleSnap.value();
                    sampleCount += 1;
                    if (sampleSnap.flagged() > 0) {
                        sampleFlaggedCount += 1;
                    }
                    if (sampleSnap.value() < minSampleValue) {
                        minSampleValue = sampleSnap.value();
                    }
                }
            }

            lastTickNanos = now;
        }
    }

    public JobPerformanceReport buildReport(JobConfig config) {
        synchronized (lock) {
            // readRateStats gains a value on every recording tick, so an empty window means no
            // tick has recorded yet; a closed tracker also gets an empty report.
            if (executor == null || readRateStats.getN() == 0) {
                return JobPerformanceReport.empty(config, jobName);
            }

            // The window averages divide summed amounts by the summed time of the same ticks,
            // weighting long ticks more than the mean of per-tick rates does; for example, writes
            // summing 60,000,000 over 30 s give 2,000,000 per second.
            final var totalSeconds = elapsedStats.getSum() / 1_000_000_000.0;
            final var windowWriteAvgRate = totalSeconds > 0
                    ? writeSumStats.getSum() / totalSeconds : 0.0;
            final var windowFlushAvgRate = totalSeconds > 0
                    ? flushSumStats.getSum() / totalSeconds : 0.0;

            return new JobPerformanceReport(
                    config,
                    jobName,
                    minOf(readRateStats),
                    meanOf(readRateStats),
                    maxOf(readRateStats),
                    minOf(writeRateStats),
                    meanOf(writeRateStats),
                    maxOf(writeRateStats),
                    windowWriteAvgRate,
                    peakWriteRate,
                    meanOf(readMinRatioStats),
                    meanOf(readMaxRatioStats),
                    meanOf(idleRatioStats),
                    meanOf(flushRateStats),
                    windowFlushAvgRate,
                    meanOf(seekRatioStats),
                    minOf(sampleValueStats),
                    meanOf(sampleValueStats),
                    lastSampleCount,
                    meanOf(sampleFlagStats)
            );
        }
    }

    public JobPerformanceData snapshot() {
        synchronized (lock) {
            return buildSnapshot();
        }
    }

    /**
     * Only the cumulative totals are reset. The windows, lastSampleCount and tick timing stay as
     * they were, so buildReport sees the same windows, though peakWriteRate restarts from zero.
     */
    public JobPerformanceData snapshotAndReset() {
        synchronized (lock) {
            final var snapshot = buildSnapshot();
            resetCounters();
            return snapshot;
        }
    }

    private JobPerformanceData buildSnapshot() {
        // Reports 0 instead of Long.MAX_VALUE when no sample has been taken since the last reset.
        final var safeSampleMin = sampleCount > 0 ? minSampleValue : 0;
        return new JobPerformanceData(
                totalElapsedNanos,
                flushCount,
                readCount,
                seekCount,
                readTotal,
                writeTotal,
                flushTotal,
                peakWriteRate,
                safeSampleMin,
                sampleTotalBytes,
                sampleCount,
                sampleFlaggedCount,
                lastSampleCount);
    }

    private void resetCounters() {
        totalElapsedNanos = 0;
        flushCount = 0;
        readCount = 0;
        seekCount = 0;
        readTotal = 0;
        writeTotal = 0;
        flushTotal = 0;
        peakWriteRate = 0;
        sampleTotalBytes = 0;
        sampleCount = 0;
        sampleFlaggedCount = 0;
        minSampleValue = Long.MAX_VALUE;
    }

    /**
     * DescriptiveStatistics returns NaN for an empty window, so these helpers report 0.0 instead.
     */
    private static double meanOf(DescriptiveStatistics stats) {
        return stats.getN() == 0 ? 0.0 : stats.getMean();
    }

    private static double minOf(DescriptiveStatistics stats) {
        return stats.getN() == 0 ? 0.0 : stats.getMin();
    }

    private static double maxOf(DescriptiveStatistics stats) {
        return stats.getN() == 0 ? 0.0 : stats.getMax();
    }

    /**
     * State is cleared under the lock, but the executor is closed outside it. Closing waits for a
     * running tick, and that tick needs the lock to finish. A second close finds executor null and
     * does nothing.
     */
    @Override
    public void close() {
        final ScheduledExecutorService toClose;
        synchronized (lock) {
            toClose = executor;
            if (executor != null) {
                executor = null;
                readTracker = null;
                writeTracker = null;
                flushTracker = null;
                seekTracker = null;
                sampleSupplier = null;

                readRateStats.clear();
                writeRateStats.clear();
                writeSumStats.clear();
                flushSumStats.clear();
                elapsedStats.clear();
                readMinRatioStats.clear();
                readMaxRatioStats.clear();
                idleRatioStats.clear();
                flushRateStats.clear();
                seekRatioStats.clear();
                sampleValueStats.clear();
                sampleFlagStats.clear();
            }
        }
        if (toClose != null) {
            toClose.close();
        }
    }

}
