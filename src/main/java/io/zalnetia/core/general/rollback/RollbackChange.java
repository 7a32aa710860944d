/*
 * One recorded rollback change: when it happened, the item's name and path, whether it is a folder
 * or trashed, and which action applied. JSON keys are the digits "0" to "5", not field names, so
 * renumbering a key breaks data that was already stored. The constructor and the getters use the
 * same numbers, so a value that is written reads back into the same field.
 */
package io.zalnetia.core.general.rollback;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RollbackChange {
    private long timestamp;
    private final String name;
    private final String path;
    private final boolean folder;
    private final boolean trashed;
    private final RollbackAction action;

    @JsonCreator
    public RollbackChange(@JsonProperty("0") long timestamp, @JsonProperty("1") String name,
                          @JsonProperty("2") String path, @JsonProperty("3") boolean folder,
                          @JsonProperty("4") boolean trashed, @JsonProperty("5") RollbackAction action) {
        this.timestamp = timestamp;
        this.name = name;
        this.path = path;
        this.folder = folder;
        this.trashed = trashed;
        this.action = action;
    }

    @JsonProperty("0")
    public long getTimestamp() {
        return timestamp;
    }

    @JsonProperty("1")
    public String getName() {
        return name;
    }

    @JsonProperty("2")
    public String getPath() {
        return path;
    }

    @JsonProperty("3")
    public boolean isFolder() {
        return folder;
    }

    @JsonProperty("4")
    public boolean isTrashed() {
        return trashed;
    }

    @JsonProperty("5")
    public RollbackAction getAction() {
        return action;
    }
}
