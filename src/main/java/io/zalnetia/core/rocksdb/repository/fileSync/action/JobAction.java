/*
 * Sealed root of the four job action kinds, each serialized by Jackson with a type id. The id is
 * read from the existing property "t", which getType writes, and the Type constants serialize as
 * "cf", "cd", "dt" and "rt", matching the registered subtype names so a written action reads back
 * as the same class.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.action;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "t")
@JsonSubTypes({
    @JsonSubTypes.Type(value = CopyFileAction.class, name = "cf"),
    @JsonSubTypes.Type(value = CreateDirAction.class, name = "cd"),
    @JsonSubTypes.Type(value = DeleteTargetAction.class, name = "dt"),
    @JsonSubTypes.Type(value = RenameTargetAction.class, name = "rt")
})
public abstract sealed class JobAction
    permits CopyFileAction, CreateDirAction, DeleteTargetAction, RenameTargetAction {
    @JsonProperty("t")
    public abstract Type getType();

    // stringify
    @JsonIgnore
    public abstract String getPath();

    // The toString overrides give readable labels for display, while JSON uses the @JsonProperty
    // names instead.
    public enum Type {
        @JsonProperty("cf")
        COPY_FILE {
            @Override
            public String toString() {
                return "File copy";
            }
        },
        @JsonProperty("cd")
        CREATE_DIR {
            @Override
            public String toString() {
                return "Folder creation/update";
            }
        },
        @JsonProperty("dt")
        DELETE_TARGET {
            @Override
            public String toString() {
                return "Deletion";
            }
        },
        @JsonProperty("rt")
        RENAME_TARGET {
            @Override
            public String toString() {
                return "Renaming";
            }
        };
    }
}
