/*
 * Lists the HTTP header names used by the S3 layer. toString returns the exact name sent on the
 * wire, so callers such as RequestException.writeTo use toString and not name().
 * CHECKSUM_ALGORITHM_PREFIX ends in "-" and is a prefix, not a complete header name.
 */
package io.zalnetia.core.dataPlane.s3;

public enum S3Headers {
    CONTENT_LENGTH("Content-Length"),
    CONTENT_RANGE("Content-Range"),
    CONTENT_TYPE("Content-Type"),
    ETAG("ETag"),
    DATE("Date"),
    SERVER("Server"),
    LOCATION("Location"),
    LAST_MODIFIED("Last-Modified"),
    ACCEPT_RANGES("Accept-Ranges"),

    REQUEST_ID("x-amz-request-id"),

    REHYDRATION_STATUS("x-amz-restore"),

    STORAGE_CLASS("x-amz-storage-class"),

    OBJECT_LEGAl_HOLD("x-amz-object-lock-legal-hold"),
    OBJECT_LOCK_MODE("x-amz-object-lock-mode"),
    OBJECT_LOCK_RETAIN_DATE("x-amz-object-lock-retain-until-date"),
    BYPASS_GOVERNANCE_RETENTION("x-amz-bypass-governance-retention"),

    CHECKSUM_ALGORITHM("x-amz-sdk-checksum-algorithm"),
    CHECKSUM_ALGORITHM_PREFIX("x-amz-checksum-");

    private final String header;

    S3Headers(String header) {
        this.header = header;
    }

    @Override
    public String toString() {
        return header;
    }
}
