package io.zalnetia.core.rocksdb.repository.fileSync.progress;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Performance totals of one job run, as taken by the job's performance tracker and stored with
 * its progress: the time measured, the time spent copying files (summed over parallel copies),
 * reading and seeking the source, the bytes read and written, the files copied, the peak write
 * rate in bytes per second, and the samples of the source's own limit (SMB credits: lowest and
 * summed available credits, samples taken, samples that waited for credits, last credit grant).
 * EMPTY stands for a run without figures, as old records have.
 */
public record JobPerformanceData(
    @JsonProperty("1") long elapsedNanos,
    @JsonProperty("2") long copyNanos,
    @JsonProperty("3") long readNanos,
    @JsonProperty("4") long seekNanos,
    @JsonProperty("5") long readBytes,
    @JsonProperty("6") long writtenBytes,
    @JsonProperty("7") long copiedFiles,
    @JsonProperty("8") double peakWriteRate,
    @JsonProperty("9") long sampleMin,
    @JsonProperty("A") long sampleTotal,
    @JsonProperty("B") long sampleCount,
    @JsonProperty("C") long sampleFlaggedCount,
    @JsonProperty("D") long lastSampleCount) {

  public static final JobPerformanceData EMPTY = new JobPerformanceData(0, 0, 0, 0, 0, 0, 0, 0.0, 0, 0, 0, 0, 0);

  @JsonIgnore
  public boolean isEmpty() {
    return equals(EMPTY);
  }
}
