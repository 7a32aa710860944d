/*
 * Known cloud names, each written to JSON as its lowercase value through @JsonValue and read back
 * through fromValue.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum CloudId {
    AMAZON("amazon"),
    GOOGLE("google"),
    AZURE("azure"),
    IBM("ibm"),
    OVH("ovh"),
    BACKBLAZE("backblaze"),
    ORACLE("oracle"),
    IDRIVE("idrive"),
    WASABI("wasabi"),
    TENCENT("tencent"),
    IMPOSSIBLE("impossible"),
    SCALEWAY("scaleway"),
    IONOS("ionos"),
    SEAGATE("seagate"),
    PEASOUP("peasoup"),
    MINIO("minio"),
    ZADARA("zadara");

    private String value;

    CloudId(String value) {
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
    public static CloudId fromValue(String text) {
        for (CloudId b : CloudId.values()) {
            if (b.value.equals(text)) {
                return b;
            }
        }
        return null;
    }
}
