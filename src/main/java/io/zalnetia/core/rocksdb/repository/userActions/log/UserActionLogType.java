/*
 * Categories of user action log entries, written to JSON as the strings "1" to "3".
 */
package io.zalnetia.core.rocksdb.repository.userActions.log;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum UserActionLogType
{
    @JsonProperty("1")
    OBJECT,

    @JsonProperty("2")
    CACHE,

    @JsonProperty("3")
    VOLUME
}
