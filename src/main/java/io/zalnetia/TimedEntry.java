/*
 * Records an id plus start and end times in epoch milliseconds, stored in JSON as properties "1"
 * to "3". The label is kept out of the JSON and filled from the store key through setKey after
 * reading back.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public class TimedEntry extends io.zalnetia.KeyBearing {

    
    private String label;
    private final String id;
    private final long startMillis;
    private final long endMillis;
  
    public TimedEntry(String label, String id, long startMillis, long endMillis) {
        this.label = label;
        this.id = id;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    @JsonCreator
    public TimedEntry(@JsonProperty("1") String id, @JsonProperty("2") long startMillis, @JsonProperty("3") long endMillis) {
        this.id = id;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    @JsonIgnore public String getLabel() {
        return label;
    }

    @JsonProperty("1") public String getId() {
        return id;
    }

    @JsonProperty("2") public long getStartMillis() {
        return startMillis;
    }

    @JsonProperty("3") public long getEndMillis() {
        return endMillis;
    }

    /**
     * Treats the stored value as epoch milliseconds; e.g. 1500 gives one and a half seconds after
     * the epoch.
     */
    @JsonIgnore public Instant getStart() {
        return Instant.ofEpochMilli(startMillis);
    }

    @JsonIgnore public Instant getEnd() {
        return Instant.ofEpochMilli(endMillis);
    }

    @JsonIgnore
    @Override
    protected void setKey(Object key) {
        // A null key is accepted and leaves the label null, while a key that is not a String
        // throws ClassCastException.
        label = (String) key;
    }

}
