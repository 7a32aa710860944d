/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

/** What a cleanup request asks to be done on the last close of a file. */
public enum CleanupFlags {
    DELETE,
    SET_ARCHIVE_BIT,
    SET_LAST_ACCESS_TIME,
    SET_LAST_WRITE_TIME
}
