package io.zalnetia.core.fileSyncTool.performance;

import io.zalnetia.JobConfig;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPerformanceData;

import java.util.Locale;
import java.util.Objects;

/**
 * How fast a job moves data: the read and write rates of the last window of the tracker (or of a
 * whole run, when built from stored totals), how the copy time divides between reading the
 * source and writing the volume, how many copies run at once, and for SMB sources the credits of
 * the share. Rates are per second; ratios run from 0 to 1.
 */
public final class JobPerformanceReport {

    public enum BottleneckKind {
        IDLE, READ_BOUND, WRITE_BOUND, SMB_CREDIT_STARVED
    }

    private final JobConfig job;
    private final String name;
    private final double readRateMin;
    private final double readRate;
    private final double readRateMax;
    private final double writeRateMin;
    private final double writeRate;
    private final double writeRateMax;
    private final double transferredBytes;
    private final double peakWriteRate;
    private final double readWaitRatio;
    private final double readOnlyRatio;
    private final double writeWaitRatio;
    private final double queueDepth;
    private final double transferredFiles;
    private final double seekRatio;
    private final double creditsMin;
    private final double creditsAvailable;
    private final long creditsGranted;
    private final double creditWaitRatio;
    private final boolean empty;

    public JobPerformanceReport(JobConfig job, String name, double readRateMin, double readRate, double readRateMax,
                                double writeRateMin, double writeRate, double writeRateMax, double transferredBytes,
                                double peakWriteRate, double readWaitRatio, double readOnlyRatio, double writeWaitRatio,
                                double queueDepth, double transferredFiles, double seekRatio, double creditsMin,
                                double creditsAvailable, long creditsGranted, double creditWaitRatio) {
        this(job, name, readRateMin, readRate, readRateMax, writeRateMin, writeRate, writeRateMax, transferredBytes,
                peakWriteRate, readWaitRatio, readOnlyRatio, writeWaitRatio, queueDepth, transferredFiles, seekRatio,
                creditsMin, creditsAvailable, creditsGranted, creditWaitRatio, false);
    }

    private JobPerformanceReport(JobConfig job, String name, double readRateMin, double readRate, double readRateMax,
                                 double writeRateMin, double writeRate, double writeRateMax, double transferredBytes,
                                 double peakWriteRate, double readWaitRatio, double readOnlyRatio, double writeWaitRatio,
                                 double queueDepth, double transferredFiles, double seekRatio, double creditsMin,
                                 double creditsAvailable, long creditsGranted, double creditWaitRatio, boolean empty) {
        this.job = Objects.requireNonNull(job);
        this.name = name;
        this.readRateMin = readRateMin;
        this.readRate = readRate;
        this.readRateMax = readRateMax;
        this.writeRateMin = writeRateMin;
        this.writeRate = writeRate;
        this.writeRateMax = writeRateMax;
        this.transferredBytes = transferredBytes;
        this.peakWriteRate = peakWriteRate;
        this.readWaitRatio = readWaitRatio;
        this.readOnlyRatio = readOnlyRatio;
        this.writeWaitRatio = writeWaitRatio;
        this.queueDepth = queueDepth;
        this.transferredFiles = transferredFiles;
        this.seekRatio = seekRatio;
        this.creditsMin = creditsMin;
        this.creditsAvailable = creditsAvailable;
        this.creditsGranted = creditsGranted;
        this.creditWaitRatio = creditWaitRatio;
        this.empty = empty;
    }

    public static JobPerformanceReport empty(JobConfig job, String name) {
        return new JobPerformanceReport(job, name, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, true);
    }

    /**
     * The averages of a whole run, from the totals stored with its progress.
     */
    public static JobPerformanceReport fromStats(JobConfig job, String name, JobPerformanceData data) {
        if (data.isEmpty() || data.elapsedNanos() <= 0)
            return empty(job, name);
        final double seconds = data.elapsedNanos() / 1_000_000_000.0;
        final double readRate = data.readBytes() / seconds;
        final double writeRate = data.writtenBytes() / seconds;
        final double readWait = data.copyNanos() > 0 ? Math.min(1.0, (double) data.readNanos() / data.copyNanos()) : 0.0;
        final double readOnly = data.copyNanos() > 0
                ? Math.max(0.0, (double) (data.readNanos() - data.seekNanos()) / data.copyNanos()) : 0.0;
        final double seek = data.copyNanos() > 0 ? Math.min(1.0, (double) data.seekNanos() / data.copyNanos()) : 0.0;
        final double creditsAvailable = data.sampleCount() > 0 ? (double) data.sampleTotal() / data.sampleCount() : 0.0;
        final double creditWait = data.sampleCount() > 0 ? (double) data.sampleFlaggedCount() / data.sampleCount() : 0.0;
        return new JobPerformanceReport(job, name, readRate, readRate, readRate, writeRate, writeRate, writeRate,
                writeRate, data.peakWriteRate(), readWait, readOnly, data.copyNanos() > 0 ? 1.0 - readWait : 0.0,
                (double) data.copyNanos() / data.elapsedNanos(), data.copiedFiles() / seconds, seek,
                data.sampleMin(), creditsAvailable, data.lastSampleCount(), creditWait);
    }

    public boolean isEmpty() {
        return empty;
    }

    public JobConfig getJob() {
        return job;
    }

    public double getReadRate() {
        return readRate;
    }

    public double getWriteRate() {
        return writeRate;
    }

    /**
     * The share of copy time spent waiting for the source.
     */
    public double getReadWaitRatio() {
        return readWaitRatio;
    }

    /**
     * The share of copy time spent writing to the volume.
     */
    public double getWriteWaitRatio() {
        return writeWaitRatio;
    }

    /**
     * Bytes written per second, idle time included.
     */
    public double getTransferredBytes() {
        return transferredBytes;
    }

    /**
     * Files copied per second.
     */
    public double getTransferredFiles() {
        return transferredFiles;
    }

    /**
     * The mean number of copies running at once.
     */
    public double getQueueDepth() {
        return queueDepth;
    }

    public double getCreditsGranted() {
        return creditsGranted;
    }

    public double getCreditsUsed() {
        return Math.max(0.0, creditsGranted - creditsAvailable);
    }

    public double getCreditWaitRatio() {
        return creditWaitRatio;
    }

    /**
     * Nothing copied is idle; copies that mostly waited for SMB credits are credit starved;
     * otherwise the side that took most of the copy time bounds the job.
     */
    public BottleneckKind getBottleneckKind() {
        if (queueDepth <= 0.0)
            return BottleneckKind.IDLE;
        if (creditsGranted > 0 && creditWaitRatio > 0.5)
            return BottleneckKind.SMB_CREDIT_STARVED;
        return readWaitRatio >= writeWaitRatio ? BottleneckKind.READ_BOUND : BottleneckKind.WRITE_BOUND;
    }

    public String format(String sourceName) {
        return String.format(Locale.ROOT,
                "job: %s (%s), source: %s%n"
                        + "read rate B/s min/avg/max: %.0f/%.0f/%.0f, write rate B/s min/avg/max: %.0f/%.0f/%.0f%n"
                        + "window write B/s: %.0f, peak write B/s: %.0f, files/s: %.2f, parallel copies: %.2f%n"
                        + "read wait: %.2f, read only: %.2f, write wait: %.2f, seek: %.2f, bottleneck: %s%n"
                        + "credits granted: %d, available min/avg: %.0f/%.0f, credit wait: %.2f",
                job.getJobName(), name, sourceName,
                readRateMin, readRate, readRateMax, writeRateMin, writeRate, writeRateMax,
                transferredBytes, peakWriteRate, transferredFiles, queueDepth,
                readWaitRatio, readOnlyRatio, writeWaitRatio, seekRatio, getBottleneckKind(),
                creditsGranted, creditsMin, creditsAvailable, creditWaitRatio);
    }
}
