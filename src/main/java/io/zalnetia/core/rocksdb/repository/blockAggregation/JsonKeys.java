/*
 * Short JSON property names shared by BlockVersionAggregation's readers and writers.
 */
package io.zalnetia.core.rocksdb.repository.blockAggregation;

public class JsonKeys {

    static final String AGGREGATION_ID_KEY = "i";
    static final String BLOCK_INDEX_KEY = "b";
}
