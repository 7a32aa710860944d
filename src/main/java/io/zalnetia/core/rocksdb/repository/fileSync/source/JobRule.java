/*
 * Describes one path rule as a template type, a value and a target, which Jackson stores under
 * keys "1", "2" and "3". The matching Pattern is not stored; it is built on demand from the
 * template and the value for a given separator.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.source;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public class JobRule {
    private final JobRegexType regexType;
    private final String path;
    private final JobRuleTargetType targetType;

    @JsonCreator
    public JobRule(
            @JsonProperty("1") JobRegexType regexType,
            @JsonProperty("2") String path,
            @JsonProperty("3") JobRuleTargetType targetType) {
        // Nulls are rejected here, so reading a stored rule with a missing key fails instead of
        // producing a partial rule.
        this.regexType = Objects.requireNonNull(regexType);
        this.path = Objects.requireNonNull(path);
        this.targetType = Objects.requireNonNull(targetType);
    }

    @JsonProperty("1")
    public JobRegexType getRegexType() {
        return regexType;
    }

    @JsonProperty("2")
    public String getPath() {
        return path;
    }

    @JsonProperty("3")
    public JobRuleTargetType getTargetType() {
        return targetType;
    }

    @JsonIgnore
    public Pattern buildPattern(String separator) throws IllegalArgumentException {
        return this.buildPattern(separator, false);
    }

    @JsonIgnore
    public Pattern buildPattern(String separator, boolean ignoreCase) throws IllegalArgumentException {
        // With ignoreCase the value is lowercased in Locale.ROOT before it is quoted; the Pattern
        // is case-insensitive either way.
        return regexType.buildRegex(ignoreCase ? path.toLowerCase(Locale.ROOT) : path, separator);
    }

    @JsonIgnore
    public boolean overlaps(JobRule other) {
        // Only two PREFIX rules can overlap, and the test is a plain string prefix, so "a/b" and
        // "a/bc" overlap; a rule of any other type returns false.
        return switch (regexType) {
            case PREFIX -> other.regexType == JobRegexType.PREFIX
                    && (path.startsWith(other.path) || other.path.startsWith(path));
            default -> false;
        };
    }

    @Override
    @JsonIgnore
    public boolean equals(Object o) {
        // targetType takes no part in equality or hashing, so rules that differ only in target
        // count as equal.
        if (o instanceof JobRule other) {
            return regexType.equals(other.regexType)
                    && Objects.equals(path, other.path);
        }
        return false;
    }

    @Override
    @JsonIgnore
    public int hashCode() {
        return Objects.hash(regexType, path);
    }

    @Override
    @JsonIgnore
    public String toString() {
        return "%s '%s'".formatted(regexType, path);
    }
}
