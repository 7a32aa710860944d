/*
 * Pairs an integer index with a BlockMetadata for JSON storage under the short property names "0"
 * and "1". On write, the metadata is rendered by its writeTo method inside a JSON array into a
 * byte array, which Jackson then stores as base64 text for property "1". On read, the JSON creator
 * parses those bytes back into an array tree and builds the BlockMetadata from it.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;

public class IndexedMetadata {

    private final int index;
    private final BlockMetadata metadata;

    public IndexedMetadata(int index, BlockMetadata metadata) {
        this.index = index;
        this.metadata = Objects.requireNonNull(metadata);
    }

    /**
     * Jackson entry point; the nested bytes are parsed right away, so a malformed payload fails
     * during deserialisation instead of on first use.
     */
    @JsonCreator
    public IndexedMetadata(
            @JsonProperty("0") int index,
            @JsonProperty("1") byte[] metadata)
            throws ReasonException, ReasonFailureException, IOException {
        this.index = index;
        this.metadata = parseMetadata(metadata);
    }

    @JsonProperty("0") public int getIndex() {
        return index;
    }
    
    /**
     * Private but annotated, so Jackson still uses it as the getter for property "1"; closing the
     * generator flushes its output into the buffer before the bytes are taken.
     */
    @JsonProperty("1") private byte[] serialiseMetadata() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonGenerator linkGenerator = new JsonFactory().createGenerator(out,
                JsonEncoding.UTF8);
        linkGenerator.writeStartArray();
        metadata.writeTo(linkGenerator);
        linkGenerator.writeEndArray();
        linkGenerator.close();
        return (out.toByteArray());
    }

    @JsonIgnore
    private BlockMetadata parseMetadata(byte[] metadata)
            throws ReasonException, ReasonFailureException, IOException {
        ObjectMapper postMapper = new ObjectMapper();
        final ByteArrayInputStream in = new ByteArrayInputStream(
                metadata);
        final JsonNode tree = postMapper.reader().readTree(in);
        // The cast requires the nested JSON to be an array, as serialiseMetadata writes it, and
        // any other top-level value throws ClassCastException.
        return new BlockMetadata((ArrayNode) tree, true);
    }

    @JsonIgnore
    public BlockMetadata getMetadata() {
        return metadata;
    }

}
