/*
 * Identifies one block's slot in an aggregation by aggregation id and block index, and is compared
 * as a value on both fields. It reads and writes the same two JSON keys from JsonKeys through
 * Jackson annotations, a Map factory, a streaming writer and a tree reader.
 */
package io.zalnetia.core.rocksdb.repository.blockAggregation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.zalnetia.ReasonFailureException;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public final class BlockVersionAggregation {

    private final String aggregationId;
    /**
     * Stored as a short, so numbers read from JSON are narrowed.
     */
    private final short blockIndex;

    public BlockVersionAggregation(String aggregationId, short blockIndex) {
        this.aggregationId = Objects.requireNonNull(aggregationId, "aggregationId");
        this.blockIndex = blockIndex;
    }

    @JsonProperty(JsonKeys.AGGREGATION_ID_KEY)
    public String getAggregationId() {
        return aggregationId;
    }

    @JsonProperty(JsonKeys.BLOCK_INDEX_KEY)
    public short getBlockIndex() {
        return blockIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(aggregationId, blockIndex);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BlockVersionAggregation other &&
                (aggregationId.equals(other.aggregationId) && blockIndex == other.blockIndex);
    }

    @Override
    public String toString() {
        return "BlockVersionAggregation{" +
                "aggregationId='" + aggregationId + '\'' +
                ", blockIndex=" + blockIndex +
                '}';
    }

    @JsonCreator
    public static BlockVersionAggregation fromMap(Map<String, Object> m) {
        String aggregationId = (String) m.get(JsonKeys.AGGREGATION_ID_KEY);
        Number n = (Number) m.get(JsonKeys.BLOCK_INDEX_KEY);
        return new BlockVersionAggregation(aggregationId, n.shortValue());
    }

    /**
     * Writes the same keys that fromMap and fromNode read, so the output can be read back.
     */
    public void writeTo(JsonGenerator gt) throws IOException {
        gt.writeStartObject();
        gt.writeStringField(JsonKeys.AGGREGATION_ID_KEY, aggregationId);
        gt.writeNumberField(JsonKeys.BLOCK_INDEX_KEY, blockIndex);
        gt.writeEndObject();
    }

    /**
     * Unlike fromMap, a missing field is reported as ReasonFailureException rather than a null
     * pointer error.
     */
    public static BlockVersionAggregation fromNode(ObjectNode m) throws ReasonFailureException {
        JsonNode aggregationNode = m.get(JsonKeys.AGGREGATION_ID_KEY);
        JsonNode blockIndex = m.get(JsonKeys.BLOCK_INDEX_KEY);
        if (aggregationNode == null || blockIndex == null)
            throw new ReasonFailureException();
        return new BlockVersionAggregation(aggregationNode.asText(), blockIndex.shortValue());
    }
}
