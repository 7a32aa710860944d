/*
 * Kinds of rollback change; in JSON, each constant is written as its own upper-case name.
 */
package io.zalnetia.core.general.rollback;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum RollbackAction {

    @JsonProperty("RENAME")
    RENAME,
    @JsonProperty("MOVE")
    MOVE,
    @JsonProperty("RESTORE")
    RESTORE,
    @JsonProperty("DELETE")
    DELETE,
    @JsonProperty("VERSION_CHANGE")
    VERSION_CHANGE
}
