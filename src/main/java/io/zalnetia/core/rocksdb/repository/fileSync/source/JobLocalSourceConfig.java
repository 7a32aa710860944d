package io.zalnetia.core.rocksdb.repository.fileSync.source;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.common.util.OSUtil;

import java.util.Objects;
import java.util.regex.Pattern;

public final class JobLocalSourceConfig extends JobSourceConfig {

    /**
     * matches() checks the whole string, so "C:" is changed but "C:\x" is not.
     */
    private static final Pattern drivePattern = Pattern.compile("[A-Z]:", Pattern.CASE_INSENSITIVE);
    private final String path;

    @JsonCreator
    public JobLocalSourceConfig(@JsonProperty("1") String path) {
        Objects.requireNonNull(path);
        // On Windows a bare "C:" becomes "C:\", so it names the drive root and compares equal to
        // "C:\".
        if (OSUtil.isWindows() && drivePattern.matcher(path).matches()) {
            path += "\\";
        }
        this.path = path;
    }

    @Override
    public JobSourceType getType() {
        return JobSourceType.LOCAL;
    }

    @JsonProperty("1")
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        // This is an exact, case-sensitive comparison of the stored path.
        if (o instanceof JobLocalSourceConfig other) {
            return other.getPath().equals(path);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }
}
