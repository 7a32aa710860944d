/*
 * Pairs an index with a list of Span values; Jackson writes them as properties "0" and "1", the
 * two-argument constructor carries the same property names, and the one-argument constructor fixes
 * the index at 0.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public final class SpanListPair {
    private static final int defaultIndex = 0;
    private final int index;
    private final List<Span> items;

    public SpanListPair(List<Span> items) {
        this.index = defaultIndex;
        this.items = items;
    }

    public SpanListPair(
            @JsonProperty("0") int index,
            @JsonProperty("1") List<Span> items) {
        this.index = index;
        this.items = items;
    }

    @JsonProperty("0")
    public int getIndex() {
        return index;
    }

    @JsonProperty("1")
    public List<Span> getItems() {
        return items;
    }
}
