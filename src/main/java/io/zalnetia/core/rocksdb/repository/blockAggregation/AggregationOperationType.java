package io.zalnetia.core.rocksdb.repository.blockAggregation;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Enum representing the type of operation that is requested on an aggregation.
 */
public enum AggregationOperationType {
    /**
     * The JSON form is the upper-case constant name. toString returns the lower-case value
     * instead, so the two are not interchangeable.
     */
    @JsonProperty("CREATE")
    CREATE("create"),
    @JsonProperty("DELETE")
    DELETE("delete");

    private final String value;

    private AggregationOperationType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
