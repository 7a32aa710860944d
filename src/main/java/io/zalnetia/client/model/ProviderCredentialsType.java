/*
 * Binds storage provider kinds to lowercase JSON strings; getValue and toString return the string
 * and fromValue maps it back to the constant.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ProviderCredentialsType {
    AZURE("azure"),
    BACKBLAZE("backblaze"),
    GOOGLE("google"),
    IBM("ibm"),
    ORACLE("oracle"),
    OVH("ovh"),
    S3("s3");

    /**
     * Set only by the constructor.
     */
    private String value;

    ProviderCredentialsType(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @JsonCreator
    public static ProviderCredentialsType fromValue(String text) {
        for (ProviderCredentialsType b : ProviderCredentialsType.values()) {
            // Matching is case-sensitive, so "S3" and null both return null, while "s3" gives S3.
            if (b.value.equals(text)) {
                return b;
            }
        }
        return null;
    }
}
