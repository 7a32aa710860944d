/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

/** A failure carrying the NT status code that the file system answers with. */
public class NTStatusException extends Exception {

    private final int ntStatus;

    public NTStatusException(int ntStatus) {
        super(String.format("NT-STATUS 0x%08X", ntStatus));
        this.ntStatus = ntStatus;
    }

    public int getNtStatus() {
        return ntStatus;
    }
}
