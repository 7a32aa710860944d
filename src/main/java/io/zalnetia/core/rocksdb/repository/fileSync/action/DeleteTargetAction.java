/*
 * Names one target path to delete; the path must be non-null and is stored under JSON key "1".
 */
package io.zalnetia.core.rocksdb.repository.fileSync.action;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public final class DeleteTargetAction extends JobAction {
    private final String path;

    @JsonCreator
    public DeleteTargetAction(@JsonProperty("1") String path) {
        this.path = Objects.requireNonNull(path);
    }

    /**
     * Despite its name, returns the same path that getPath returns.
     */
    @JsonProperty("1")
    public String getSourcePath() {
        return path;
    }

    @Override
    public Type getType() {
        return Type.DELETE_TARGET;
    }

    @Override
    public String getPath() {
        return path;
    }
}
