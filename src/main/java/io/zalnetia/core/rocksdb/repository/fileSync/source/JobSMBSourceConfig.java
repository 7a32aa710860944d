package io.zalnetia.core.rocksdb.repository.fileSync.source;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The path is required and is the only state. Equality and hash use the exact, case-sensitive
 * string.
 */
public final class JobSMBSourceConfig extends JobSourceConfig {

    private final String path;

    @JsonCreator
    public JobSMBSourceConfig(@JsonProperty("1") String path) {
        this.path = Objects.requireNonNull(path);
    }

    @Override
    public JobSourceType getType() {
        return JobSourceType.SMB;
    }

    @JsonProperty("1")
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof JobSMBSourceConfig other) {
            return other.getPath().equals(path);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }
}
