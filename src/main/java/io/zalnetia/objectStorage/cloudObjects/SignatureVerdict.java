/*
 * Three verdicts: verified, unknown signer, or invalid.
 */
package io.zalnetia.objectStorage.cloudObjects;

public enum SignatureVerdict {
    VERIFIED,
    UNKNOWN_SIGNER,
    INVALID
}
