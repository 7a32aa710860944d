package io.zalnetia.core.rocksdb.repository.analytics.type;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongBinaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * List of all available analytics types for volumes.
 */
public enum AnalyticsTypeForVolume implements AnalyticsType {

    /**
     * Indicates the amount of bytes read from the cloud.
     */
    @JsonProperty("tvr")
    ZALNETIA_READ(SubType.THROUGHPUT, "throughputZalnetiaRead"),

    /**
     * Indicates the amount of bytes written to the cloud.
     */
    @JsonProperty("tvw")
    ZALNETIA_WRITE(SubType.THROUGHPUT, "throughputZalnetiaWrite"),

    /**
     * Indicates the amount of bytes read by the operating system.
     */
    @JsonProperty("tbr")
    BANDWIDTH_READ(SubType.THROUGHPUT, "throughputBandwidthRead"),

    /**
     * Indicates the amount of bytes written by the operating system.
     */
    @JsonProperty("tbw")
    BANDWIDTH_WRITE(SubType.THROUGHPUT, "throughputBandwidthWrite"),

    /**
     * Indicates the amount of bytes waiting to be uploaded.
     */
    @JsonProperty("qus")
    UPLOAD_SIZE(SubType.QUEUE, "queueUploadSize"),

    /**
     * Indicates the amount of block versions waiting to be uploaded.
     */
    @JsonProperty("quc")
    UPLOAD_COUNT(SubType.QUEUE, "queueUploadCount"),

    /**
     * Indicates the amount of bytes waiting to be downloaded.
     */
    @JsonProperty("qds")
    DOWNLOAD_SIZE(SubType.QUEUE, "queueDownloadSize");

    private final SubType subType;
    private final String id;
    private final LongBinaryOperator combiner;

    /**
     * Filled once at class load with an entry for every SubType, including sub-types that have no
     * member types.
     */
    private static final Map<SubType, Set<AnalyticsTypeForVolume>> typesBySubType;

    static {
        // Runs after the enum constants exist, so values() holds every volume type.
        typesBySubType = Stream.of(SubType.values())
                .collect(Collectors.toUnmodifiableMap(type -> type,
                        type -> Stream.of(AnalyticsTypeForVolume.values())
                                .filter(type::isSubTypeOf)
                                .collect(Collectors.toUnmodifiableSet())));
    }

    /**
     * All volume types use this constructor. Throughput byte counts and queue sizes are therefore
     * summed per bucket, and an overflow throws ArithmeticException.
     */
    private AnalyticsTypeForVolume(final SubType subType, final String id) {
        this(subType, id, Math::addExact);
    }

    private AnalyticsTypeForVolume(final SubType subType, final String id, final LongBinaryOperator combiner) {
        this.subType = Objects.requireNonNull(subType);
        this.id = Objects.requireNonNull(id);
        this.combiner = Objects.requireNonNull(combiner);
    }

    @Override
    public String getID() {
        return this.id;
    }

    @Override
    public long combine(final long oldValue, final long newValue) {
        return this.combiner.applyAsLong(oldValue, newValue);
    }

    /**
     * Get the sub-type of the type.
     */
    public SubType getSubType() {
        return this.subType;
    }

    /**
     * List of all sub-types available.
     */
    public enum SubType {

        /**
         * Regroups all types related to throughput values.
         */
        THROUGHPUT,

        /**
         * Regroups all types related to queue sizes.
         */
        QUEUE;

        /**
         * True when the given type's sub-type is this one.
         */
        public boolean isSubTypeOf(final AnalyticsTypeForVolume type) {
            return this.equals(type.getSubType());
        }

        /**
         * Get all types belonging to that sub-type.
         */
        public Set<AnalyticsTypeForVolume> getTypes() {
            // The returned set is unmodifiable and never null.
            return AnalyticsTypeForVolume.typesBySubType.getOrDefault(this, Set.of());
        }

    }

}
