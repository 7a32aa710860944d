/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

/** The file system could not be mounted. */
public class MountException extends Exception {

    public MountException(String message) {
        super(message);
    }
}
