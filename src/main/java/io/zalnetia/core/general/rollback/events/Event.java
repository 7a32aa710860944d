/*
 * Abstract base for timestamped events that Jackson reads and writes with short keys: "0" holds
 * the timestamp, and "t" holds the type code that picks the subclass on reading. Sorting, equality
 * and hashing all rest on the timestamp, and equality also requires the exact class.
 */
package io.zalnetia.core.general.rollback.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.Instant;
import java.util.Objects;

/**
 * With EXISTING_PROPERTY, writing takes "t" from getType(), and reading maps codes such as "d" or
 * "m" to the subclass listed below.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "t"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = DeleteEvent.class, name = "d"),
        @JsonSubTypes.Type(value = MoveEvent.class, name = "m"),
        @JsonSubTypes.Type(value = RestoreEvent.class, name = "r"),
        @JsonSubTypes.Type(value = VersioningEvent.class, name = "v"),
        @JsonSubTypes.Type(value = CreateEvent.class, name = "c"),
        @JsonSubTypes.Type(value = PlaceholderEvent.class, name = "p"),
})
public abstract class Event implements Comparable {
    private long timestamp;

    public Event(long timestamp) {
        this.timestamp = timestamp;
    }

    @JsonProperty("0")
    public long getTimestamp() {
        return timestamp;
    }

    @JsonProperty("t")
    public abstract EventType getType();

    public int compareTimestamp(Event other){
        return Long.compare(this.getTimestamp(), other.getTimestamp());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Subclass fields are ignored, so two MoveEvents with the same timestamp but different
        // paths are equal.
        if (o == null || getClass() != o.getClass()) return false;
        Event other = (Event) o;
        return timestamp == other.timestamp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp);
    }

    @Override
    public String toString() {
        return String.format("%s - ts %s", this.getType().name(), Instant.ofEpochMilli(timestamp));
    }

    // This changes the key that equals, hashCode and compareTo use, so do not call it while the
    // event is held in a hashed or sorted collection.
    @JsonIgnore
    public void incrementTimestamp(){
        this.timestamp++;
    }

    // The unchecked cast throws ClassCastException for a non-Event argument.
    @Override
    public int compareTo(Object o) {
        return compareTimestamp((Event) o);
    }
}
