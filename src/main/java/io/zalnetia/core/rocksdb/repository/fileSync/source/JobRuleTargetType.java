/*
 * Three targets a rule can apply to, written to JSON as f, d and b.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.source;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum JobRuleTargetType {

    @JsonProperty("f")
    FILE,

    @JsonProperty("d")
    DIRECTORY,

    @JsonProperty("b")
    BOTH
}
