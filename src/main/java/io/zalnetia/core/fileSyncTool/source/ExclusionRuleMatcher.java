/*
 * Defines the exclusion test used during discovery as a functional interface over a relative path
 * and a nullable folder flag. forRule wraps a pattern predicate with a target-type filter and
 * debug logging of each decision.
 */
package io.zalnetia.core.fileSyncTool.source;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRuleTargetType;

import java.util.function.Predicate;

/**
 * Predicate used during discovery to decide whether a path should be excluded from a sync job.
 */
@FunctionalInterface
public interface ExclusionRuleMatcher {

    /**
     * isFolder is a boxed Boolean, so null is allowed and skips the target-type filter, going
     * straight to the pattern.
     */
    boolean matches(String relativePath, Boolean isFolder);

    /**
     * Creates a matcher that first filters by rule target type, then delegates pattern matching to
     * {@code pattern}.
     */
    static ExclusionRuleMatcher forRule(JobRule rule, Predicate<String> pattern) {
        return (path, isFolder) -> {
            // && binds tighter than ||, so the rule is skipped only when a folder meets a FILE
            // rule or a file meets a DIRECTORY rule; BOTH rules and a null flag always reach the
            // pattern test.
            if (isFolder == Boolean.TRUE && rule.getTargetType() == JobRuleTargetType.FILE
                    || isFolder == Boolean.FALSE && rule.getTargetType() == JobRuleTargetType.DIRECTORY) {
                Loggers.systemLogger.debug(
                        "[job exclusion rule] does not apply rule '{}' {} '{}' {}",
                        path,
                        rule.getRegexType(),
                        rule.getPath(),
                        rule.getTargetType());

                return false;
            }

            if (pattern.test(path)) {
                Loggers.systemLogger.debug(
                        "[job exclusion rule] matches '{}' {} '{}' {}",
                        path,
                        rule.getRegexType(),
                        rule.getPath(),
                        rule.getTargetType());

                return true;
            }

            Loggers.systemLogger.debug(
                    "[job exclusion rule] does not match '{}' {} '{}' {}",
                    path,
                    rule.getRegexType(),
                    rule.getPath(),
                    rule.getTargetType());

            return false;
        };
    }
}
