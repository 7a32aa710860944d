package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A stretch of bytes: where it starts and how long it is. Serialized as a JSON object with keys
 * "0" (offset) and "1" (length), like SpanListPair.
 */
public final class Span {
    private final long offset;
    private final long length;

    public Span(
            @JsonProperty("0") long offset,
            @JsonProperty("1") long length) {
        this.offset = offset;
        this.length = length;
    }

    @JsonProperty("0")
    public long getOffset() {
        return offset;
    }

    @JsonProperty("1")
    public long getLength() {
        return length;
    }
}
