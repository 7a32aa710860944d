/*
 * Build statuses, written to JSON as "empty" and "startup_finished" rather than as the constant
 * names.
 */
package io.zalnetia.core.rocksdb.repository.metadata.namespace;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum NamespaceBuildStatus
{
    @JsonProperty("empty")
    EMPTY,

    @JsonProperty("startup_finished")
    STARTUP_FINISHED
}
