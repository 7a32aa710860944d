/*
 * Keeps a sorted map from StringBounds keys to integers, held in a TreeMap in the keys' natural
 * order. JSON stores the map inverted, as integer to bounds, so the JsonCreator constructor and
 * toMap swap keys and values. copy builds a new TreeMap with the same entries, so later puts on
 * one index don't show in the other.
 */
package io.zalnetia.core.rocksdb.repository.metadata.fragment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class FragmentIndex
{
    private final NavigableMap<StringBounds, Integer> entries;

    public FragmentIndex()
    {
        entries = new TreeMap<>();
    }

    private FragmentIndex(NavigableMap<StringBounds, Integer> entries)
    {
        this.entries = Objects.requireNonNull(entries);
    }

    @JsonCreator
    public FragmentIndex(Map<Integer, StringBounds> json)
    {
        this();
        // Each JSON pair is stored inverted. If two integers carry equal bounds, the one seen
        // later replaces the earlier.
        json.forEach((k, v) -> entries.put(v, k));
    }

    @JsonValue
    public Map<Integer, StringBounds> toMap()
    {
        // Collectors.toMap throws IllegalStateException if two bounds hold the same integer,
        // because that integer would become a duplicate key.
        return entries.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
    }

    @JsonIgnore
    public NavigableMap<StringBounds, Integer> getEntries()
    {
        // Returns the live map, so changes made through it change this index.
        return entries;
    }

    @JsonIgnore
    public FragmentIndex copy()
    {
        return new FragmentIndex(new TreeMap<>(entries));
    }
}
