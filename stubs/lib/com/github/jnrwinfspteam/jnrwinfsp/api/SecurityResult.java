/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

import java.util.Set;

/** The security descriptor and attributes of a path. */
public class SecurityResult {

    private final byte[] securityDescriptor;
    private final Set<FileAttributes> fileAttributes;

    public SecurityResult(byte[] securityDescriptor, Set<FileAttributes> fileAttributes) {
        this.securityDescriptor = securityDescriptor;
        this.fileAttributes = fileAttributes;
    }

    public byte[] getSecurityDescriptor() {
        return securityDescriptor;
    }

    public Set<FileAttributes> getFileAttributes() {
        return fileAttributes;
    }
}
