package io.zalnetia.core.rocksdb.repository.analytics.type;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongBinaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * List of all available analytics types for cache nodes.
 */
public enum AnalyticsTypeForCache implements AnalyticsType {

    /**
     * Indicates the amount of temporary space consumed by the application.
     */
    @JsonProperty("us")
    USED_SPACE(SubType.CACHE_SPACE, "usedSpace"),

    /**
     * Indicates the amount of free space available to the application.
     */
    @JsonProperty("fs")
    FREE_SPACE(SubType.CACHE_SPACE, "freeSpace");

    private final SubType subType;
    private final String id;
    private final LongBinaryOperator combiner;

    /**
     * One entry per SubType, built once at class load. A sub-type with no member types maps to an
     * empty set rather than being absent.
     */
    private static final Map<SubType, Set<AnalyticsTypeForCache>> typesBySubType;

    static {
        // This static block runs after all constants are constructed, so values() is already
        // complete here.
        typesBySubType = Stream.of(SubType.values())
                .collect(Collectors.toUnmodifiableMap(type -> type,
                        type -> Stream.of(AnalyticsTypeForCache.values())
                                .filter(type::isSubTypeOf)
                                .collect(Collectors.toUnmodifiableSet())));
    }

    /**
     * The default combiner sums with overflow checking: Long.MAX_VALUE plus 1 throws
     * ArithmeticException instead of wrapping to a negative value.
     */
    private AnalyticsTypeForCache(final SubType subType, final String id) {
        this(subType, id, Math::addExact);
    }

    private AnalyticsTypeForCache(final SubType subType, final String id, final LongBinaryOperator combiner) {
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
         * Regroups all types related to the usage of space on the node.
         */
        CACHE_SPACE;

        public boolean isSubTypeOf(final AnalyticsTypeForCache type) {
            return this.equals(type.getSubType());
        }

        /**
         * Get all types belonging to that sub-type.
         */
        public Set<AnalyticsTypeForCache> getTypes() {
            // The returned set is unmodifiable. The fallback only applies if a sub-type were
            // missing from the map.
            return AnalyticsTypeForCache.typesBySubType.getOrDefault(this, Set.of());
        }

    }

}
