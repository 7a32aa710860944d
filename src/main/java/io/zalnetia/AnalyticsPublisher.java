/*
 * Every flush interval, a platform thread reads the samples of eight analytics series for the
 * interval just ended, converts them to TimestampedValue lists and sends them together as one
 * MetricsEvent to the backend verticle's GUI clients. start wires the analytics source and
 * listener and then launches the thread. stop interrupts the thread and waits for it to finish.
 * The fields are volatile because they are written by the caller's thread and read by the
 * publisher thread.
 */
package io.zalnetia;

import static io.zalnetia.common.Loggers.systemLogger;

import com.google.common.collect.Range;

import io.zalnetia.common.model.TimestampedValue;
import io.zalnetia.common.model.events.MetricsEvent;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCache;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * Once per sync interval, gathers the last interval's analytics samples and publishes them to the
 * backend verticle as one MetricsEvent.
 */
public class AnalyticsPublisher implements Runnable {
    /**
     * Guards the read-and-clear of publisherThread in stop against the assignments in start, so a
     * thread is never interrupted halfway through being installed.
     */
    private final Object lock = new Object();
    private volatile AnalyticsService analyticsSource;
    private volatile BackendVerticle backendVerticle;
    private volatile Thread publisherThread;

    public void start(FileSystemCore fileSystemCore, BackendVerticle listener) {
        synchronized (lock) {
            // Both fields are assigned before the thread starts, and Thread.start happens-before
            // the new thread runs, so run always sees them set.
            analyticsSource = fileSystemCore.getAnalyticsService();
            this.backendVerticle = Objects.requireNonNull(listener);

            publisherThread = Thread.ofPlatform()
                    .start(this);
        }
    }

    /**
     * Interrupts under the lock but joins outside it, so start is not blocked while waiting. If
     * the caller is interrupted during join, its flag is restored and the thread may still be
     * running.
     */
    public void stop() {
        final Thread thread;
        synchronized (lock) {
            thread = publisherThread;
            if (thread != null) {
                thread.interrupt();
                // Clearing the field makes a second stop call a no-op instead of joining the same
                // thread again.
                publisherThread = null;
            }
        }

        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            systemLogger.error("Cannot join publisher thread", e);
        }
    }

    /**
     * Sleeps before publishing, so the first event goes out one full interval after start. An
     * interrupt during sleep throws and ends the loop. An interrupt during a publish is noticed by
     * the loop check once that publish completes.
     */
    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(analyticsSource.getFlushInterval());
                publishSnapshot();
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Maps each UsageSample one-to-one and in order, so an empty range yields an empty list rather
     * than null.
     */
    private static List<TimestampedValue> toMetricSamples(List<UsageSample> samples) {
        return samples.stream()
                .map(usageSample -> new TimestampedValue(
                        usageSample.getTimestamp(),
                        usageSample.getValue(),
                        usageSample.isFlagged()
                ))
                .toList();
    }

    /**
     * Builds the window from an aligned clock and the same interval used for sleeping. For
     * example, with a 10 s interval and an aligned clock of 100 s, the range is [90 s, 100 s).
     */
    private void publishSnapshot() {
        Instant clock = analyticsSource.alignTime(Instant.now());
        // The lower bound is included and the upper bound excluded, so two windows that share an
        // edge never both count a sample stamped exactly on that edge.
        Range<Instant> sinceOneSyncInterval = Range.closedOpen(
                clock.minus(analyticsSource.getFlushInterval()),
                clock
        );

        // Each series is queried with the same range object, so all eight lists cover the same
        // time span.
        List<TimestampedValue> cacheFreeSpaceMetrics = toMetricSamples(analyticsSource.getSamplesInRange(
                        AnalyticsTypeForCache.FREE_SPACE, sinceOneSyncInterval)
                .getSamples());

        List<TimestampedValue> cacheUsedSpaceMetrics = toMetricSamples(analyticsSource.getSamplesInRange(
                        AnalyticsTypeForCache.USED_SPACE, sinceOneSyncInterval)
                .getSamples());

        List<TimestampedValue> zalnetiaReadOpMetrics = toMetricSamples(analyticsSource.getSamplesInRange(
                        AnalyticsTypeForVolume.ZALNETIA_READ, sinceOneSyncInterval)
                .getSamples());

        List<TimestampedValue> zalnetiaWriteOpMetrics = toMetricSamples(analyticsSource.getSamplesInRange(
                        AnalyticsTypeForVolume.ZALNETIA_WRITE, sinceOneSyncInterval)
                .getSamples());

        List<TimestampedValue> readBandwidthMetrics = toMetricSamples(analyticsSource.getSamplesInRange(
                        AnalyticsTypeForVolume.BANDWIDTH_READ, sinceOneSyncInterval)
                .getSamples());

        List<TimestampedValue> writeBandwidthMetrics = toMetricSamples(analyticsSource.getSamplesInRange(
                        AnalyticsTypeForVolume.BANDWIDTH_WRITE, sinceOneSyncInterval)
                .getSamples());

        List<TimestampedValue> requestSizeMetrics = toMetricSamples(analyticsSource.getSamplesInRange(
                        AnalyticsTypeForVolume.DOWNLOAD_SIZE, sinceOneSyncInterval)
                .getSamples());

        List<TimestampedValue> responseSizeMetrics = toMetricSamples(analyticsSource.getSamplesInRange(
                        AnalyticsTypeForVolume.UPLOAD_SIZE, sinceOneSyncInterval)
                .getSamples());

        // The arguments are positional, so each list must stay in the slot that the MetricsEvent
        // constructor assigns to that series.
        MetricsEvent metricsEvent = new MetricsEvent(
                cacheFreeSpaceMetrics,
                cacheUsedSpaceMetrics,
                zalnetiaReadOpMetrics,
                zalnetiaWriteOpMetrics,
                readBandwidthMetrics,
                writeBandwidthMetrics,
                requestSizeMetrics,
                responseSizeMetrics
        );
        backendVerticle.publishToGuiClients(metricsEvent);
    }
}
