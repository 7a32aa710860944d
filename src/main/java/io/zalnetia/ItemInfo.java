/*
 * Describes a stored item by name, version, path, size, a set of short codes and a compression
 * flag, serialized under numeric JSON keys "1" to "6". All fields are final, but the code set is
 * changed in place through addCode and removeCode. A separate resolved name is never serialized
 * and is filled in only by setKey.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ItemInfo extends KeyBearing {
    private final String name;
    private final int version;
    private final String path;
    private final long size;
    /**
     * Never null, because a missing JSON value becomes an empty HashSet; getCodes returns this
     * same set, so callers that modify it change this item.
     */
    private final Set<Short> codes;
    private final boolean compressed;
    private String resolvedName;

    @JsonCreator
    public ItemInfo(@JsonProperty("1") String name,
                    @JsonProperty("2") int version,
                    @JsonProperty("3") String path,
                    @JsonProperty("4") long size,
                    @JsonProperty("5") Set<Short> codes,
                    @JsonProperty("6") boolean compressed) {
        this.name = Objects.requireNonNull(name);
        this.version = version;
        this.path = Objects.requireNonNull(path);
        this.size = size;
        this.codes = Objects.requireNonNullElseGet(codes, HashSet::new);
        this.compressed = compressed;
    }

    @JsonProperty("1")
    public String getName() {
        return name;
    }

    @JsonProperty("2")
    public int getVersion() {
        return version;
    }

    @JsonProperty("3")
    public String getPath() {
        return path;
    }

    @JsonProperty("4")
    public long getSize() {
        return size;
    }

    @JsonProperty("5")
    public Set<Short> getCodes() {
        return codes;
    }

    @JsonProperty("6")
    public boolean isCompressed() {
        return compressed;
    }

    @JsonIgnore
    public String getResolvedName() {
        return resolvedName;
    }

    @JsonIgnore
    public boolean hasCodes() {
        return !this.codes.isEmpty();
    }

    @JsonIgnore
    public boolean addCode(short code) {
        return this.codes.add(code);
    }

    @JsonIgnore
    public void removeCode(short code) {
        this.codes.remove(code);
    }

    @Override
    protected void setKey(Object key) {
        this.resolvedName = (String) Objects.requireNonNull(key);
    }
}
