package io.zalnetia.core.general.immutability;

/**
 * Reason for current immutability enforcement.
 */
public enum ImmutabilityReason {
    /**
     * Files are not blocked
     */
    NOT_IMMUTABLE,
    /**
     * Immutable due to policy appliance.
     */
    POLICY,
    /**
     * Immutable due to object lock.
     */
    S3_LOCK,
    /**
     * Immutable due action performed on the object or parent Dir
     */
    ACTION
}
