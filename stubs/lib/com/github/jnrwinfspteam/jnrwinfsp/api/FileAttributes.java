/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

import java.util.EnumSet;
import java.util.Set;

/** Windows file attributes with their bit values. */
public enum FileAttributes {
    FILE_ATTRIBUTE_READONLY(0x1),
    FILE_ATTRIBUTE_DIRECTORY(0x10),
    FILE_ATTRIBUTE_ARCHIVE(0x20),
    FILE_ATTRIBUTE_REPARSE_POINT(0x400),
    INVALID_FILE_ATTRIBUTES(0xFFFFFFFF);

    private final int value;

    FileAttributes(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    /** The bits of the attributes; INVALID_FILE_ATTRIBUTES stands alone. */
    public static int intOf(Set<FileAttributes> attributes) {
        if (attributes.contains(INVALID_FILE_ATTRIBUTES)) {
            return INVALID_FILE_ATTRIBUTES.value;
        }
        int bits = 0;
        for (FileAttributes a : attributes) {
            bits |= a.value;
        }
        return bits;
    }

    public static EnumSet<FileAttributes> setOf(int bits) {
        EnumSet<FileAttributes> set = EnumSet.noneOf(FileAttributes.class);
        if (bits == INVALID_FILE_ATTRIBUTES.value) {
            set.add(INVALID_FILE_ATTRIBUTES);
            return set;
        }
        for (FileAttributes a : values()) {
            if (a != INVALID_FILE_ATTRIBUTES && (bits & a.value) != 0) {
                set.add(a);
            }
        }
        return set;
    }
}
