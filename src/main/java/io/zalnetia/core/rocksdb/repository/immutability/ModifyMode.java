/*
 * Three modification levels stored as "0", "1" and "2"; IMMUTABLE is the permission default.
 */
package io.zalnetia.core.rocksdb.repository.immutability;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ModifyMode {

    @JsonProperty("0")
    IMMUTABLE,

    @JsonProperty("1")
    APPEND_ONLY,

    @JsonProperty("2")
    EDIT,
}
