/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

/** The data and tag of a reparse point. */
public class ReparsePoint {

    private final byte[] data;
    private final int tag;

    public ReparsePoint(byte[] data, int tag) {
        this.data = data;
        this.tag = tag;
    }

    public byte[] getData() {
        return data;
    }

    public int getTag() {
        return tag;
    }
}
