/*
 * Describes renaming a target from sourcePath to targetPath, both required non-null and stored
 * under JSON keys "1" and "2".
 */
package io.zalnetia.core.rocksdb.repository.fileSync.action;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public final class RenameTargetAction extends JobAction {
    private final String sourcePath;
    private final String targetPath;

    @JsonCreator
    public RenameTargetAction(
        @JsonProperty("1") String sourcePath,
        @JsonProperty("2") String targetPath) {

        this.sourcePath = Objects.requireNonNull(sourcePath);
        this.targetPath = Objects.requireNonNull(targetPath);
    }

    @JsonProperty("1")
    public String getSourcePath() {
        return sourcePath;
    }

    @JsonProperty("2")
    public String getTargetPath() {
        return targetPath;
    }

    @Override
    public Type getType() {
        return Type.RENAME_TARGET;
    }

    /**
     * Renders both ends for display, e.g. "a/x" and "a/y" give "a/x -> a/y".
     */
    @Override
    public String getPath() {
        return "%s -> %s".formatted(sourcePath, targetPath);
    }
}
