package io.zalnetia.core.rocksdb.repository.fileSync.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * A discovery that an active sync job schedules for itself when the watch reports a new folder
 * (recursive) or many changes in one folder (flat). The path is relative to the job's source
 * folder; the event is due once its delay has passed, so the changes can settle first.
 */
public final class ActiveSyncInternalEvent {

    public enum Action {
        @JsonProperty("f") FLAT_DISCOVERY,
        @JsonProperty("r") RECURSIVE_DISCOVERY
    }

    private final String path;
    private final Action action;
    private final Instant dueTime;

    public static ActiveSyncInternalEvent create(String path, Action action, Duration delay) {
        return new ActiveSyncInternalEvent(path, action, Instant.now().plus(delay));
    }

    private ActiveSyncInternalEvent(String path, Action action, Instant dueTime) {
        this.path = Objects.requireNonNull(path);
        this.action = Objects.requireNonNull(action);
        this.dueTime = Objects.requireNonNull(dueTime);
    }

    @JsonCreator
    public ActiveSyncInternalEvent(@JsonProperty("1") String path,
                                   @JsonProperty("2") Action action,
                                   @JsonProperty("3") String dueTime) {
        this(path, action, Instant.parse(dueTime));
    }

    @JsonProperty("1")
    public String getPath() {
        return path;
    }

    @JsonProperty("2")
    public Action getAction() {
        return action;
    }

    @JsonProperty("3")
    public String getDueTimeText() {
        return dueTime.toString();
    }

    @JsonIgnore
    public Instant getDueTime() {
        return dueTime;
    }
}
