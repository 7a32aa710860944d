/*
 * Collects transfer analytics for volumes and logs periodic speed statistics. A background thread
 * samples four totals once a second from the attached query source and, every 61 samples, logs the
 * min, mean and max of the last 60 values unless all are zero. Start, success and failure events
 * are forwarded to the attached sink, and request records become comma-separated lines queued for
 * the LatencyCollector writer. Until attach supplies a source and a sink, sampling is skipped and
 * events are dropped; stop ends the thread and the writer.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;
import io.zalnetia.objectStorage.client.AnalyticsReporter;
import io.zalnetia.objectStorage.client.LatencyCollector;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

final class SpeedStatsReporter implements AnalyticsReporter {
    /**
     * Window size of each series and the seconds figure shown in the log header.
     */
    private static final int historySize = 60;

    /**
     * Unbounded queue handed to the writer in the constructor; recordRequest adds one line per
     * request.
     */
    private final BlockingQueue<String> pendingLines;
    private final LatencyCollector writer;
    private final Thread reporterThread;
    /**
     * Volatile so the reporter thread and the record methods see attach's writes; each reader
     * copies the field once into a local before its null check.
     */
    private volatile VolumeAnalyticsQuery speedSource;
    private volatile VolumeUsageSink eventSink;

    public SpeedStatsReporter() {
        this.pendingLines = new LinkedBlockingQueue<>();
        this.writer = new LatencyCollector(this.pendingLines);
        this.writer.start();
        this.speedSource = null;
        this.eventSink = null;
        this.reporterThread = new Thread(() -> {
            try {
                DescriptiveStatistics zalnetiaRead = new DescriptiveStatistics(historySize);
                DescriptiveStatistics bandwidthRead = new DescriptiveStatistics(historySize);
                DescriptiveStatistics zalnetiaWrite = new DescriptiveStatistics(historySize);
                DescriptiveStatistics bandwidthWrite = new DescriptiveStatistics(historySize);
                int sampleCount = 0;

                while (!Thread.currentThread().isInterrupted()) {
                    TimeUnit.SECONDS.sleep(1);
                    VolumeAnalyticsQuery source = this.speedSource;
                    if (source == null) {
                        continue;
                    }

                    zalnetiaRead.addValue(source.getTotalAll(AnalyticsTypeForVolume.ZALNETIA_READ));
                    bandwidthRead.addValue(source.getTotalAll(AnalyticsTypeForVolume.BANDWIDTH_READ));
                    zalnetiaWrite.addValue(source.getTotalAll(AnalyticsTypeForVolume.ZALNETIA_WRITE));
                    bandwidthWrite.addValue(source.getTotalAll(AnalyticsTypeForVolume.BANDWIDTH_WRITE));

                    // Post-increment compares the old count: values 0 through 59 skip, so the 61st
                    // sample (count 60) reports and resets it, giving a report every 61 seconds
                    // while each window holds the newest 60 values.
                    if (sampleCount++ < historySize) {
                        continue;
                    }

                    sampleCount = 0;
                    // !(x > 0.0) is true for zero, negative and NaN, so the report is skipped
                    // unless some series had a positive maximum.
                    if (!(zalnetiaRead.getMax() > 0.0) && !(bandwidthRead.getMax() > 0.0)
                            && !(zalnetiaWrite.getMax() > 0.0) && !(bandwidthWrite.getMax() > 0.0)) {
                        continue;
                    }

                    // Casting truncates each double statistic to whole bytes before ByteSizes
                    // formats it.
                    final String zalnetiaReadMin = ByteSizes.formatBytes((long) zalnetiaRead.getMin());
                    final String zalnetiaReadAvg = ByteSizes.formatBytes((long) zalnetiaRead.getMean());
                    final String zalnetiaReadMax = ByteSizes.formatBytes((long) zalnetiaRead.getMax());

                    final String bandwidthReadMin = ByteSizes.formatBytes((long) bandwidthRead.getMin());
                    final String bandwidthReadAvg = ByteSizes.formatBytes((long) bandwidthRead.getMean());
                    final String bandwidthReadMax = ByteSizes.formatBytes((long) bandwidthRead.getMax());

                    final String zalnetiaWriteMin = ByteSizes.formatBytes((long) zalnetiaWrite.getMin());
                    final String zalnetiaWriteAvg = ByteSizes.formatBytes((long) zalnetiaWrite.getMean());
                    final String zalnetiaWriteMax = ByteSizes.formatBytes((long) zalnetiaWrite.getMax());

                    final String bandwidthWriteMin = ByteSizes.formatBytes((long) bandwidthWrite.getMin());
                    final String bandwidthWriteAvg = ByteSizes.formatBytes((long) bandwidthWrite.getMean());
                    final String bandwidthWriteMax = ByteSizes.formatBytes((long) bandwidthWrite.getMax());

                    Loggers.systemLogger.info("""

                                    ==================== SPEED STATS OF LAST {} SECONDS ====================
                                     - Download         :  min {}/s    avg {}/s    max {}/s
                                     - Download (clouds):  min {}/s    avg {}/s    max {}/s
                                     - Upload           :  min {}/s    avg {}/s    max {}/s
                                     - Upload (clouds)  :  min {}/s    avg {}/s    max {}/s
                                    ========================================================================""",
                            historySize,
                            zalnetiaReadMin, zalnetiaReadAvg, zalnetiaReadMax,
                            bandwidthReadMin, bandwidthReadAvg, bandwidthReadMax,
                            zalnetiaWriteMin, zalnetiaWriteAvg, zalnetiaWriteMax,
                            bandwidthWriteMin, bandwidthWriteAvg, bandwidthWriteMax);
                }
            } catch (InterruptedException ignored) {
                // Reporter thread is interrupted during shutdown.
            }
        }, "SpeedStatsLogger");
        this.reporterThread.start();
    }

    /**
     * Either argument null throws NullPointerException; after this call sampling starts and events
     * reach the sink.
     */
    void attach(VolumeAnalyticsQuery source, VolumeUsageSink sink) {
        this.speedSource = Objects.requireNonNull(source);
        this.eventSink = Objects.requireNonNull(sink);
    }

    /**
     * A start event becomes sink.addObject; it is dropped while no sink is attached.
     */
    @Override
    public void recordEvent(AnalyticsTypeForVolume type, String namespaceId, String key) {
        VolumeUsageSink sink = this.eventSink;
        if (sink != null) {
            sink.addObject(type, namespaceId, key);
        }
    }

    /**
     * Forwards the value to the sink's removeObjectWithSize; onSuccess routes here.
     */
    @Override
    public void recordValue(AnalyticsTypeForVolume type, String namespaceId, String key, long value) {
        VolumeUsageSink sink = this.eventSink;
        if (sink != null) {
            sink.removeObjectWithSize(type, namespaceId, key, value);
        }
    }

    @Override
    public void recordFailure(AnalyticsTypeForVolume type, String namespaceId, String key) {
        VolumeUsageSink sink = this.eventSink;
        if (sink != null) {
            sink.removeObject(type, namespaceId, key);
        }
    }

    /**
     * Arguments are checked for null even without a sink. The returned listener holds the sink
     * seen now, so a later attach does not reach it; each byte count it receives goes to
     * addObjectWithSize.
     */
    @Override
    public ByteCountListener startTimer(AnalyticsTypeForVolume type, String namespaceId, String key) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(namespaceId, "namespaceId");
        Objects.requireNonNull(key, "key");

        VolumeUsageSink sink = this.eventSink;
        if (sink != null) {
            return byteCount -> sink.addObjectWithSize(type, namespaceId, key, byteCount);
        }

        return ByteCountListener.noOp();
    }

    @Override
    public long now() {
        return System.nanoTime();
    }

    /**
     * start must come from now(), since both use System.nanoTime; a wall-clock millisecond value
     * would give a meaningless duration.
     */
    @Override
    public Duration toDuration(long start) {
        return Duration.ofNanos(System.nanoTime() - start);
    }

    @Override
    public void recordRequest(
            String runnerId,
            String origin,
            String namespace,
            String objectKey,
            String method,
            String endpoint,
            int statusCode,
            Duration durationMillis,
            String failure,
            String client) {
        // Builds one CSV line: runner, origin, object name, method, endpoint, timestamp, status,
        // milliseconds, failure, client. Commas in the resolved name become spaces so the column
        // count holds, and a null key writes the text null. add on the unbounded queue does not
        // block.
        pendingLines.add(
                runnerId + ","
                        + origin + ","
                        + (objectKey == null
                                ? "" + "null,"
                                : LatencyCollector.resolveName(namespace, objectKey).replace(",", " ") + ",")
                        + method + ","
                        + endpoint + ","
                        + LatencyCollector.currentTimestamp() + ","
                        + statusCode + ","
                        + durationMillis.toMillis() + ","
                        + failure + ","
                        + client);
    }

    // Names StorageAccessor uses: the analytics pair it attaches, and one transfer's start, bytes
    // and failure.

    void setAnalytics(AnalyticsService analyticsService, AnalyticsFacade facade) {
        attach(analyticsService, facade);
    }

    void onStart(AnalyticsTypeForVolume type, String namespaceId, String key) {
        recordEvent(type, namespaceId, key);
    }

    /**
     * The int count widens to long for recordValue.
     */
    void onSuccess(AnalyticsTypeForVolume type, String namespaceId, String key, int byteCount) {
        recordValue(type, namespaceId, key, byteCount);
    }

    void onFailure(AnalyticsTypeForVolume type, String namespaceId, String key) {
        recordFailure(type, namespaceId, key);
    }

    /**
     * The threshold goes to the writer's setMaxDirBytes.
     */
    public void setFlushThreshold(long thresholdBytes) {
        writer.setMaxDirBytes(thresholdBytes);
    }

    /**
     * Interrupting wakes the thread from its one-second sleep, whose InterruptedException ends the
     * loop; the writer is then shut down.
     */
    void stop() {
        reporterThread.interrupt();
        writer.shutdown();
    }
}
