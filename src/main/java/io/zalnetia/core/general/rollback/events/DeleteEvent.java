/*
 * Marks a deletion in the event stream and carries only a timestamp, which the constructor reads
 * from JSON key "0".
 */
package io.zalnetia.core.general.rollback.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DeleteEvent extends Event {
    @JsonCreator
    public DeleteEvent(@JsonProperty("0") long timestamp) {
        super(timestamp);
    }

    @Override
    public EventType getType() {
        return EventType.DELETE;
    }
}
