/*
 * Forms one link of a directory's children chain: its own id, the next block's id or null at the
 * end, and an ordered list of children block entries. Only next and children are serialized, under
 * the JSON keys "1" and "2"; the id is left out and restored through setKey. New blocks draw their
 * ids from a static IdGenerator.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.KeyBearing;
import io.zalnetia.core.rocksdb.repository.IdGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SuperBlock extends KeyBearing {
    private static final IdGenerator idGenerator = new IdGenerator();

    private long id;
    private Long next;
    private final List<ChildrenBlockEntry> children;

    public SuperBlock() {
        this.id = idGenerator.nextId();
        next = null;
        children = new ArrayList<>();
    }

    /**
     * The JSON constructor leaves id at 0 until setKey supplies the stored key; children must not
     * be null.
     */
    @JsonCreator
    public SuperBlock(
            @JsonProperty("1") Long next,
            @JsonProperty("2") List<ChildrenBlockEntry> children) {
        this.next = next;
        this.children = Objects.requireNonNull(children);
    }

    @JsonIgnore
    public long getId() {
        return id;
    }

    @JsonProperty("1")
    public Long getNext() {
        return next;
    }

    @JsonProperty("2")
    public List<ChildrenBlockEntry> getChildren() {
        return children;
    }

    @JsonIgnore
    public void setNext(Long next) {
        this.next = next;
    }

    @Override
    @JsonIgnore
    protected void setKey(Object key) {
        // The key must be a Long, since any other type makes this cast throw ClassCastException.
        this.id = (long) key;
    }

    @Override
    public String toString() {
        return "SuperBlock{" +
                "id=" + id +
                ", next=" + next +
                ", list=" + children +
                '}';
    }
}
