/*
 * Records that a path was renamed to newPath, together with the event's origin. JSON keys are "0"
 * for origin, omitted when it is WATCHER, "1" for the old path and "2" for the new one.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public final class RenameEvent extends CleanupEvent {
    private final Origin origin;
    private final String path;
    private final String newPath;

    /**
     * A missing origin reads as WATCHER; a missing path or newPath fails the constructor's
     * non-null checks with NullPointerException.
     */
    @JsonCreator
    public static RenameEvent fromJson(
        @JsonProperty("0") Origin origin,
        @JsonProperty("1") String path,
        @JsonProperty("2") String newPath) {
        return new RenameEvent(
            fromSerializedOrigin(origin),
            path,
            newPath
        );
    }

    public RenameEvent(Origin origin, String path, String newPath) {
        this.origin = Objects.requireNonNull(origin);
        this.path = Objects.requireNonNull(path);
        this.newPath = Objects.requireNonNull(newPath);
    }

    @Override
    public Type.Cleanup cleanupType() {
        return Type.Cleanup.RENAME;
    }

    @Override
    @JsonIgnore
    public Origin getOrigin() {
        return origin;
    }

    @JsonProperty("0")
    public Origin getSerializedOrigin() {
        return toSerializedOrigin(origin);
    }

    /**
     * Yields the old path only; newPath is reachable solely through getSerializedNewPath.
     */
    @Override
    @JsonIgnore
    public String getPath() {
        return path;
    }

    @JsonProperty("1")
    public String getSerializedPath() {
        return path;
    }

    @JsonProperty("2")
    public String getSerializedNewPath() {
        return newPath;
    }

    /**
     * Same result as the inherited getType; the type id "r" is written from here.
     */
    @Override
    public Type getType() {
        return cleanupType();
    }
}
