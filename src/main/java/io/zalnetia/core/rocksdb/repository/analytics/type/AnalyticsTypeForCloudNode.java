package io.zalnetia.core.rocksdb.repository.analytics.type;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.function.LongBinaryOperator;

/**
 * List of all available analytics types for cloud nodes.
 */
public enum AnalyticsTypeForCloudNode implements AnalyticsType {

    /**
     * Indicates latency for uploading 0Mb to 1Mb files.
     * <p>
     * This is an exponential moving average.
     */
    @JsonProperty("clu0mb1mb")
    CLOUD_LATENCY_UPLOAD_0MB_1MB("cloudLatencyUpload0MbTo1Mb",
            (oldValue, newValue) -> Math.addExact(oldValue, newValue) / 2),

    /**
     * Indicates latency for uploading 1Mb to 2Mb files.
     * <p>
     * This is an exponential moving average.
     */
    @JsonProperty("clu1mb2mb")
    CLOUD_LATENCY_UPLOAD_1MB_2MB("cloudLatencyUpload1MbTo2Mb",
            (oldValue, newValue) -> Math.addExact(oldValue, newValue) / 2),

    /**
     * Indicates latency for uploading 2Mb to 3Mb files.
     * <p>
     * This is an exponential moving average.
     */
    @JsonProperty("clu2mb3mb")
    CLOUD_LATENCY_UPLOAD_2MB_3MB("cloudLatencyUpload2MbTo3Mb",
            (oldValue, newValue) -> Math.addExact(oldValue, newValue) / 2),

    /**
     * Indicates latency for uploading 3Mb to 4Mb files.
     * <p>
     * This is an exponential moving average.
     */
    @JsonProperty("clu3mb4mb")
    CLOUD_LATENCY_UPLOAD_3MB_4MB("cloudLatencyUpload3MbTo4Mb",
            (oldValue, newValue) -> Math.addExact(oldValue, newValue) / 2),

    /**
     * Indicates latency for uploading 4Mb to 5Mb files.
     * <p>
     * This is an exponential moving average.
     */
    @JsonProperty("clu4mb5mb")
    CLOUD_LATENCY_UPLOAD_4MB_5MB("cloudLatencyUpload4MbTo5Mb",
            (oldValue, newValue) -> Math.addExact(oldValue, newValue) / 2),

    /**
     * Indicates latency for uploading 5Mb to 6Mb files.
     * <p>
     * This is an exponential moving average.
     */
    @JsonProperty("clu5mb6mb")
    CLOUD_LATENCY_UPLOAD_5MB_6MB("cloudLatencyUpload5MbTo6Mb",
            (oldValue, newValue) -> Math.addExact(oldValue, newValue) / 2),

    /**
     * Indicates latency for uploading 6Mb to 7Mb files.
     * <p>
     * This is an exponential moving average.
     */
    @JsonProperty("clu6mb7mb")
    CLOUD_LATENCY_UPLOAD_6MB_7MB("cloudLatencyUpload6MbTo7Mb",
            (oldValue, newValue) -> Math.addExact(oldValue, newValue) / 2),

    /**
     * Indicates latency for uploading 7Mb to 8Mb files.
     * <p>
     * This is an exponential moving average.
     */
    @JsonProperty("clu7mb8mb")
    CLOUD_LATENCY_UPLOAD_7MB_8MB("cloudLatencyUpload7MbTo8Mb",
            (oldValue, newValue) -> Math.addExact(oldValue, newValue) / 2),

    /**
     * Indicates latency for uploading files bigger than 8Mb.
     * <p>
     * This is an exponential moving average.
     */
    @JsonProperty("clua8mb")
    CLOUD_LATENCY_UPLOAD_ABOVE_8MB("cloudLatencyUploadAbove8Mb",
            (oldValue, newValue) -> Math.addExact(oldValue, newValue) / 2),

    /**
     * Indicates latency for downloading files.
     * <p>
     * This is an exponential moving average.
     */
    @JsonProperty("cld")
    CLOUD_LATENCY_DOWNLOAD("cloudLatencyDownload",
            (oldValue, newValue) -> Math.addExact(oldValue, newValue) / 2);

    private final String id;
    private final LongBinaryOperator combiner;

    /**
     * Without an explicit combiner, values in a bucket are summed with overflow checking.
     */
    private AnalyticsTypeForCloudNode(final String id) {
        this(id, Math::addExact);
    }

    /**
     * Every constant here passes the halving average (old + new) / 2. With old 100 and new 50 it
     * gives 75, so each older sample loses half its weight per combine. Integer division
     * truncates: 3 and 4 give 3.
     */
    private AnalyticsTypeForCloudNode(final String id, final LongBinaryOperator combiner) {
        this.id = Objects.requireNonNull(id);
        this.combiner = Objects.requireNonNull(combiner);
    }

    @Override
    public String getID() {
        return this.id;
    }

    @Override
    public long combine(final long oldValue, final long newValue) {
        // The sum is checked before halving, so two values whose sum exceeds Long.MAX_VALUE throw
        // ArithmeticException even though the average would fit.
        return this.combiner.applyAsLong(oldValue, newValue);
    }
}
