/*
 * Root of the sync event hierarchy, split into update events (create, modify) and cleanup events
 * (delete, rename). Jackson picks the subclass from property "t", which getType writes through
 * Type.toJson as "c", "m", "d" or "r", matching the registered subtype names. Origin is stored
 * compactly: WATCHER is the default and is written as null, which the subclasses' NON_NULL setting
 * drops, and a missing origin reads back as WATCHER.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.event;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "t")
@JsonSubTypes({
    @JsonSubTypes.Type(value = CreateEvent.class, name = "c"),
    @JsonSubTypes.Type(value = ModifyEvent.class, name = "m"),
    @JsonSubTypes.Type(value = DeleteEvent.class, name = "d"),
    @JsonSubTypes.Type(value = RenameEvent.class, name = "r"),
})
public abstract sealed class ActiveSyncJobEvent permits UpdateEvent, CleanupEvent {
    // Being sealed, an event type is always an Update or a Cleanup constant, mirroring the two
    // event branches.
    public sealed interface Type permits Type.Update, Type.Cleanup {
        @JsonValue
        String toJson();

        enum Update implements Type {
            CREATE("c"),
            MODIFY("m");

            private final String json;

            Update(String json) {
                this.json = Objects.requireNonNull(json);
            }

            @Override
            @JsonValue
            public String toJson() {
                return json;
            }
        }

        enum Cleanup implements Type {
            DELETE("d"),
            RENAME("r");

            private final String json;

            Cleanup(String json) {
                this.json = Objects.requireNonNull(json);
            }

            @Override
            @JsonValue
            public String toJson() {
                return json;
            }
        }
    }

    // Non-default origins serialize as "1", "2" or "3"; WATCHER is normally never written.
    public enum Origin {
        @JsonProperty("1")
        WATCHER,
        @JsonProperty("2")
        JOB_RECONCILIATION,
        @JsonProperty("3")
        INTERNAL_RECONCILIATION
    }

    @JsonProperty("t")
    public abstract Type getType();
    @JsonIgnore
    public abstract Origin getOrigin();

    // Expects a non-null origin; WATCHER becomes null so it is omitted from JSON.
    protected static Origin toSerializedOrigin(Origin origin) {
        return origin.equals(Origin.WATCHER) ? null : origin;
    }

    // Reverses toSerializedOrigin: an absent origin key means WATCHER.
    protected static Origin fromSerializedOrigin(Origin origin) {
        return origin == null ? Origin.WATCHER : origin;
    }
}
