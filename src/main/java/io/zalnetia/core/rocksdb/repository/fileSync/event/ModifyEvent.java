/*
 * Records that an existing path was modified, plus the event's origin. JSON holds the origin under
 * "0" and the path under "1"; a WATCHER origin is written as null and dropped by NON_NULL.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ModifyEvent extends UpdateEvent {
    private final Origin origin;
    private final String path;

    /**
     * Deserialization entry point: a missing origin maps to WATCHER, whereas a missing path fails
     * the non-null check with NullPointerException.
     */
    @JsonCreator
    public static ModifyEvent fromJson(
        @JsonProperty("0") Origin origin,
        @JsonProperty("1") String path) {
        return new ModifyEvent(
            fromSerializedOrigin(origin),
            path
        );
    }

    public ModifyEvent(Origin origin, String path) {
        this.origin = Objects.requireNonNull(origin);
        this.path = Objects.requireNonNull(path);
    }

    @Override
    public Type.Update updateType() {
        return Type.Update.MODIFY;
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

    @Override
    @JsonIgnore
    public String getPath() {
        return path;
    }

    @JsonProperty("1")
    public String getSerializedPath() {
        return path;
    }

    /**
     * Same result as the inherited getType; the type id "m" is written from here.
     */
    @Override
    public Type getType() {
        return updateType();
    }
}
