/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

/** The create options of an open or create request. */
public enum CreateOptions {
    FILE_DIRECTORY_FILE,
    FILE_DELETE_ON_CLOSE
}
