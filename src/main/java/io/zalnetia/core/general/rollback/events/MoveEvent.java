/*
 * Event recording a move, with a target timestamp under key "1" and a path under key "2" next to
 * the base timestamp.
 */
package io.zalnetia.core.general.rollback.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MoveEvent extends Event {
    /**
     * Can be rewritten through setTargetTimestamp after construction, yet the inherited equals and
     * hashCode ignore it.
     */
    private long targetTimestamp;
    private final String path;

    @JsonCreator
    public MoveEvent(@JsonProperty("0") long timestamp,
                     @JsonProperty("1") long targetTimestamp,
                     @JsonProperty("2") String path) {
        super(timestamp);
        this.targetTimestamp = targetTimestamp;
        this.path = path;
    }

    @JsonProperty("1")
    public long getTargetTimestamp() {
        return targetTimestamp;
    }

    @JsonProperty("2")
    public String getPath() {
        return path;
    }

    /**
     * The JsonIgnore annotation keeps this setter out of the JSON mapping, so "1" is bound only
     * through the constructor.
     */
    @JsonIgnore
    public void setTargetTimestamp(long targetTimestamp) {
        this.targetTimestamp = targetTimestamp;
    }

    @Override
    public EventType getType() {
        return EventType.MOVE;
    }
}
