/*
 * The four kinds of fragment operation. JSON writes each as its upper-case name, while toString
 * gives the lower-case word passed to the constructor.
 */
package io.zalnetia.core.rocksdb.repository.metadata.fragment;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Types of fragment operations
 */
public enum FragmentOperationType {
    @JsonProperty("CREATE")
    CREATE("create"),

    @JsonProperty("DELETE")
    DELETE("delete"),

    @JsonProperty("MOVE")
    MOVE("move"),

    @JsonProperty("UPDATE")
    UPDATE("update");

    private final String value;

    private FragmentOperationType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
