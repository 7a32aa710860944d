/*
 * Keeps volume analytics in two EnumMaps keyed by AnalyticsTypeForVolume, with formatted instant
 * strings under JSON key "1" and long values under "2". setInstant and setLongFor add or remove
 * entries, with null meaning removal. rangeFor turns a stored instant plus a supplied current time
 * into a Guava range through TimeRangeSupport. The name is excluded from JSON and is supplied by
 * setKey after deserialization.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Range;

import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForVolume;

import java.time.Instant;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public class VolumeCounter extends TimeRangeSupport {
    private String name;
    private final Map<AnalyticsTypeForVolume, String> stringValues;
    private final Map<AnalyticsTypeForVolume, Long> longValues;

    public VolumeCounter(String name) {
        this.name = Objects.requireNonNull(name);
        this.stringValues = newStringMap();
        this.longValues = newLongMap();
    }

    /**
     * valuesMap must be present, since it is copied unconditionally, whereas a null numeric map
     * just leaves longValues empty.
     */
    @JsonCreator
    public VolumeCounter(@JsonProperty("1") Map<AnalyticsTypeForVolume, String> valuesMap,
                            @JsonProperty("2") Map<AnalyticsTypeForVolume, Long> numericValuesMap) {
        this.stringValues = newStringMap();
        this.stringValues.putAll(valuesMap);
        this.longValues = newLongMap();
        if (numericValuesMap != null) {
            this.longValues.putAll(numericValuesMap);
        }
    }

    private VolumeCounter(String name,
                             Map<AnalyticsTypeForVolume, String> valuesMap,
                             Map<AnalyticsTypeForVolume, Long> numericValuesMap) {
        this.name = name;
        this.stringValues = newStringMap();
        this.stringValues.putAll(valuesMap);
        this.longValues = newLongMap();
        this.longValues.putAll(numericValuesMap);
    }

    private static Map<AnalyticsTypeForVolume, String> newStringMap() {
        return new EnumMap<>(AnalyticsTypeForVolume.class);
    }

    private static Map<AnalyticsTypeForVolume, Long> newLongMap() {
        return new EnumMap<>(AnalyticsTypeForVolume.class);
    }

    /**
     * Builds fresh maps holding the same entries, so edits to the copy leave this counter
     * unchanged; the name is carried over.
     */
    @JsonIgnore
    public VolumeCounter copy() {
        return new VolumeCounter(this.name, this.stringValues, this.longValues);
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    /**
     * Returns the live map, so changes made through it alter this counter directly.
     */
    @JsonProperty("1")
    public Map<AnalyticsTypeForVolume, String> getStringValues() {
        return stringValues;
    }

    @JsonProperty("2")
    public Map<AnalyticsTypeForVolume, Long> getLongValues() {
        return longValues;
    }

    /**
     * A missing entry produces a range with no lower bound, ending at now; if now is null or not
     * after the stored instant, the range runs upward from that instant without end.
     */
    @JsonIgnore
    public Range<Instant> rangeFor(AnalyticsTypeForVolume type, Instant now) {
        return rangeBetween(parseInstant(stringValues.get(type)), now);
    }

    @JsonIgnore
    public Long getLongFor(AnalyticsTypeForVolume type) {
        return this.longValues.get(type);
    }

    @JsonIgnore
    public void setInstant(AnalyticsTypeForVolume type, Instant instant) {
        var instantString = formatInstant(instant);
        if (instantString == null) {
            stringValues.remove(type);
        } else {
            stringValues.put(type, instantString);
        }
    }

    @JsonIgnore
    public void setLongFor(AnalyticsTypeForVolume type, Long numericValue) {
        // A null value deletes the entry instead of storing null.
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
