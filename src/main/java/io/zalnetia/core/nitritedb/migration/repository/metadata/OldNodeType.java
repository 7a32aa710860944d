/*
 * Lists the old node kinds with their stored names and their new `NodeType` equivalents, plus
 * lookups by name or by ordinal and the kind predicates that `OldNodeMetadata` branches on.
 * `SHARED_FOLDER` and `VOLUME` both map to `NodeType.VOLUME`, so the distinction is lost after
 * conversion. The codes 0–4 in the comments are the ordinals that `getAsInt` returns and
 * `getNodeType(int)` reads, so reordering the constants changes what stored codes mean.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import io.zalnetia.core.rocksdb.repository.metadata.NodeType;

import java.util.Objects;

public enum OldNodeType {
    FILE("FILE", NodeType.FILE), // 0
    DIR("DIR", NodeType.DIR), // 1
    FRAGMENT("FRAGMENT", NodeType.FRAGMENT), // 2
    VOLUME("VOLUME", NodeType.VOLUME), // 3
    SHARED_FOLDER("SHARED_FOLDER", NodeType.VOLUME); // 4
    private final String value;
    private final NodeType newNodeType;

    OldNodeType(String value, NodeType newNodeType) {
        this.value = Objects.requireNonNull(value);
        this.newNodeType = Objects.requireNonNull(newNodeType);
    }

    public String getAsString() { return value; }

    /**
     * Matching ignores case, so `"dir"` gives `DIR`; null or an unknown name gives null.
     */
    public static OldNodeType getNodeType(String value) {
        if (value == null) {
            return null;
        }

        if (value.equalsIgnoreCase(FILE.getAsString())) {
            return FILE;
        } else if (value.equalsIgnoreCase(DIR.getAsString())) {
            return DIR;
        } else if (value.equalsIgnoreCase(FRAGMENT.getAsString())) {
            return FRAGMENT;
        } else if (value.equalsIgnoreCase(VOLUME.getAsString())) {
            return VOLUME;
        } else if (value.equalsIgnoreCase(SHARED_FOLDER.getAsString())) {
            return SHARED_FOLDER;
        } else {
            return null;
        }

    }

    public int getAsInt() { return ordinal(); }

    /**
     * True for every kind except `FILE`.
     */
    public boolean isContainer() { return this == DIR || this == FRAGMENT || this == SHARED_FOLDER || this == VOLUME; }

    /**
     * Excludes `DIR` as well as `FILE`, so a plain directory has a children map but no fragments
     * loaded.
     */
    public boolean isFragmentRoot() { return this == FRAGMENT || this == SHARED_FOLDER || this == VOLUME; }

    /**
     * Reads the ordinal codes, for example 4 gives `SHARED_FOLDER`; 5 or -1 give null.
     */
    public static OldNodeType getNodeType(int nodeType) {
        if (nodeType == FILE.ordinal()) {
            return FILE;
        } else if (nodeType == DIR.ordinal()) {
            return DIR;
        } else if (nodeType == FRAGMENT.ordinal()) {
            return FRAGMENT;
        } else if (nodeType == VOLUME.ordinal()) {
            return VOLUME;
        } else if (nodeType == SHARED_FOLDER.ordinal()) {
            return SHARED_FOLDER;
        } else {
            return null;
        }

    }

    public NodeType toNewNodeType() {
        return newNodeType;
    }
}
