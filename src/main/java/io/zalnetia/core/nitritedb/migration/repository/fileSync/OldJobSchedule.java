package io.zalnetia.core.nitritedb.migration.repository.fileSync;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.zalnetia.core.rocksdb.repository.fileSync.schedule.JobSchedule;

/**
 * The "type" property written by getType also selects the subclass on read, so the subtype names
 * are the stored codes of Type. EXISTING_PROPERTY stops Jackson from writing a second type id. The
 * sealed hierarchy allows only three forms.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = OldJobScheduleNone.class, name = "NONE"),
        @JsonSubTypes.Type(value = OldJobScheduleOnce.class, name = "ONCE"),
        @JsonSubTypes.Type(value = OldJobScheduleWeekly.class, name = "WEEKLY")
})
public abstract sealed class OldJobSchedule permits OldJobScheduleNone, OldJobScheduleOnce, OldJobScheduleWeekly {
    public enum Type {
        @JsonProperty("NONE")
        NONE,
        @JsonProperty("ONCE")
        ONCE,
        @JsonProperty("WEEKLY")
        WEEKLY,
    }

    @JsonProperty("type")
    public abstract Type getType();

    @JsonIgnore
    public abstract JobSchedule toSchedule();
}
