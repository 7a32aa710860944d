/*
 * Holds per-cache analytics as two enum-keyed maps, serialized under the short JSON keys "1" and
 * "2": one holds instants stored as formatted strings and the other holds plain long values.
 * Instants go in through setInstant, which formats them via TimeRangeSupport and removes the entry
 * on null. They come back out of rangeFor as a Guava range bounded by a caller-supplied time. The
 * name is not serialized, so a deserialized instance has a null name until setKey assigns it.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Range;

import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCache;

import java.time.Instant;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public class CacheAnalytics extends TimeRangeSupport {
    private String name;
    /**
     * EnumMap keeps entries in enum declaration order and rejects null keys.
     */
    private final Map<AnalyticsTypeForCache, String> stringValues;
    private final Map<AnalyticsTypeForCache, Long> longValues;

    public CacheAnalytics(String name) {
        this.name = Objects.requireNonNull(name);
        this.stringValues = newStringMap();
        this.longValues = newLongMap();
    }

    /**
     * On this deserialization path valuesMap must be non-null because it is copied
     * unconditionally, while a missing numeric map just leaves longValues empty.
     */
    @JsonCreator
    public CacheAnalytics(@JsonProperty("1") Map<AnalyticsTypeForCache, String> valuesMap,
                          @JsonProperty("2") Map<AnalyticsTypeForCache, Long> numericValuesMap) {
        this.stringValues = newStringMap();
        this.stringValues.putAll(valuesMap);
        this.longValues = newLongMap();
        if (numericValuesMap != null) {
            this.longValues.putAll(numericValuesMap);
        }
    }

    private CacheAnalytics(String name,
                           Map<AnalyticsTypeForCache, String> valuesMap,
                           Map<AnalyticsTypeForCache, Long> numericValuesMap) {
        this.name = name;
        this.stringValues = newStringMap();
        this.stringValues.putAll(valuesMap);
        this.longValues = newLongMap();
        this.longValues.putAll(numericValuesMap);
    }

    private static Map<AnalyticsTypeForCache, String> newStringMap() {
        return new EnumMap<>(AnalyticsTypeForCache.class);
    }

    private static Map<AnalyticsTypeForCache, Long> newLongMap() {
        return new EnumMap<>(AnalyticsTypeForCache.class);
    }

    /**
     * Copies entries into fresh EnumMaps, so later puts or removes on either instance do not
     * affect the other; the name is shared.
     */
    @JsonIgnore
    public CacheAnalytics copy() {
        return new CacheAnalytics(this.name, this.stringValues, this.longValues);
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    @JsonProperty("1")
    public Map<AnalyticsTypeForCache, String> getStringValues() {
        return stringValues;
    }

    @JsonProperty("2")
    public Map<AnalyticsTypeForCache, Long> getLongValues() {
        return longValues;
    }

    /**
     * An absent type parses to a null start, giving a range with no lower bound such as (-inf,
     * now); a stored instant at or after now gives (stored, +inf).
     */
    @JsonIgnore
    public Range<Instant> rangeFor(AnalyticsTypeForCache type, Instant now) {
        return rangeBetween(parseInstant(stringValues.get(type)), now);
    }

    @JsonIgnore
    public Long getLongFor(AnalyticsTypeForCache type) {
        return this.longValues.get(type);
    }

    @JsonIgnore
    public void setInstant(AnalyticsTypeForCache type, Instant instant) {
        var instantString = formatInstant(instant);
        if (instantString == null) {
            stringValues.remove(type);
        } else {
            stringValues.put(type, instantString);
        }
    }

    @JsonIgnore
    public void setLongFor(AnalyticsTypeForCache type, Long numericValue) {
        if (numericValue == null) {
            this.longValues.remove(type);
        } else {
            this.longValues.put(type, numericValue);
        }
    }

    @Override
    protected void setKey(Object key) {
        this.name = (String) key;
    }
}
