/*
 * Pairs a long offset key with a FragmentIndex and an int high-water mark. Only the index goes
 * into JSON, under property "1". A record read from JSON therefore starts with offset 0 and mark 0
 * until setKey and updateHighWaterMark set them. setKey overrides the KeyBearing hook to store the
 * key as the offset.
 */
package io.zalnetia.core.rocksdb.repository.metadata.fragment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.KeyBearing;

import java.util.NavigableMap;
import java.util.Objects;

public class FragmentRecord extends KeyBearing
{
    private final FragmentIndex fragments;
    private long offset;
    private int highWaterMark;

    public FragmentRecord(long offset, FragmentIndex fragments, int highWaterMark)
    {
        this.offset = offset;
        // The index is copied, so the caller's later changes to its own index don't reach this
        // record.
        this.fragments = fragments.copy();
        this.highWaterMark = highWaterMark;
    }

    @JsonCreator
    public FragmentRecord(@JsonProperty("1") FragmentIndex fragments)
    {
        // No copy here: the record keeps the deserialized index itself.
        this.fragments = Objects.requireNonNull(fragments);
    }

    @JsonProperty("1")
    public FragmentIndex getFragments()
    {
        return fragments;
    }

    @JsonIgnore
    public NavigableMap<StringBounds, Integer> getFragmentEntries()
    {
        return fragments.getEntries();
    }

    @JsonIgnore
    public long getOffset()
    {
        return offset;
    }

    @JsonIgnore
    public int getHighWaterMark()
    {
        return highWaterMark;
    }

    @JsonIgnore
    public void updateHighWaterMark(int newHighWaterMark)
    {
        // The mark only rises: a current 5 and a new 3 leave 5, and an equal value changes
        // nothing.
        if (newHighWaterMark > highWaterMark)
        {
            highWaterMark = newHighWaterMark;
        }
    }

    @Override
    @JsonIgnore
    protected void setKey(Object key)
    {
        // The cast unboxes a Long. A key of another type, such as Integer, throws
        // ClassCastException, and null throws NullPointerException.
        this.offset = (long)key;
    }
}
