/*
 * Stand-in for the jnr-winfsp API (Windows-only host code that no package registry serves).
 * Only the members this project calls, written from its callers. See README, "Stand-ins".
 */
package com.github.jnrwinfspteam.jnrwinfsp.api;

import java.nio.charset.StandardCharsets;

/**
 * Converts security descriptors between their SDDL text and their stored bytes. Without the
 * Windows security API the bytes are the SDDL text itself, so the two calls round-trip.
 */
public final class SecurityDescriptorHandler {

    private static final int STATUS_INVALID_PARAMETER = 0xC000000D;

    private SecurityDescriptorHandler() {
    }

    public static byte[] securityDescriptorToBytes(String sddl) throws NTStatusException {
        if (sddl == null || sddl.isEmpty()) {
            throw new NTStatusException(STATUS_INVALID_PARAMETER);
        }
        return sddl.getBytes(StandardCharsets.UTF_8);
    }

    public static String securityDescriptorToString(byte[] securityDescriptor) throws NTStatusException {
        if (securityDescriptor == null) {
            throw new NTStatusException(STATUS_INVALID_PARAMETER);
        }
        return new String(securityDescriptor, StandardCharsets.UTF_8);
    }
}
