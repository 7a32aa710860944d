/*
 * Holds a list of IndexedMetadata that Jackson writes as a single property named "0".
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class EntryList {

    private final List<IndexedMetadata> entries;

    /**
     * Starts with an empty ArrayList so that addEntry can append right away.
     */
    public EntryList() {
        this.entries = new ArrayList<>();
    }

    @JsonCreator
    public EntryList(@JsonProperty("0") List<IndexedMetadata> entries) {
        this.entries = entries;
    }

    @JsonProperty("0")
    public List<IndexedMetadata> getEntries() {
        return entries;
    }


    /**
     * Appends to the held list, which is the one returned by getEntries.
     */
    @JsonIgnore
    public void addEntry(IndexedMetadata metadata) {
        entries.add(metadata);
    }
}
