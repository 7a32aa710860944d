/*
 * Retention modes, each with the short code string that ObjectLockConfiguration writes into JSON.
 */
package io.zalnetia.core.rocksdb.repository.metadata.s3Configuration;

public enum S3RetentionMode {
    GOVERNANCE("0"),
    COMPLIANCE("1");

    private String mode;

    S3RetentionMode(String mode) {
        this.mode = mode;
    }

    public String asString() {
            return mode;
    }

    public static S3RetentionMode fromString(String mode) {
        // Finds a code by a linear scan that ignores case. An unknown code, or null, returns null.
        for (S3RetentionMode retentionModeVal : S3RetentionMode.values()) {
            if (retentionModeVal.asString().equalsIgnoreCase(mode))
                return retentionModeVal;
        }
        return null;
    }
}
