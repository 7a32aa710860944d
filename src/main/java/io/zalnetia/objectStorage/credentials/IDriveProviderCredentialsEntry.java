/*
 * Value object for one IDrive credential set: bucket id, access key and secret key, each bound to
 * the JSON property of the same name. equals and hashCode both use all three fields.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IDriveProviderCredentialsEntry {

    @JsonProperty("bucketId")
    private String bucketId;
    @JsonProperty("accessKey")
    private String accessKey;
    @JsonProperty("secretKey")
    private String secretKey;

    public String getBucketId() {
        return bucketId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    @JsonProperty("bucketId")
    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    @JsonProperty("accessKey")
    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    @JsonProperty("secretKey")
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof IDriveProviderCredentialsEntry other)) {
            return false;
        }
        // Calling canEqual on the other object lets a subclass refuse equality with base instances
        // from either side.
        if (!other.canEqual(this)) {
            return false;
        }
        String thisBucketId = getBucketId();
        String otherBucketId = other.getBucketId();
        if (thisBucketId == null ? otherBucketId != null : !thisBucketId.equals(otherBucketId)) {
            return false;
        }
        String thisAccessKey = getAccessKey();
        String otherAccessKey = other.getAccessKey();
        if (thisAccessKey == null ? otherAccessKey != null : !thisAccessKey.equals(otherAccessKey)) {
            return false;
        }
        String thisSecretKey = getSecretKey();
        String otherSecretKey = other.getSecretKey();
        if (thisSecretKey == null ? otherSecretKey != null : !thisSecretKey.equals(otherSecretKey)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof IDriveProviderCredentialsEntry;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result*59 plus its hash, with 43 standing in for null. Three null
        // fields give 357642, the same as for any other entry whose fields are all null.
        int result = 1;
        String bucketIdValue = getBucketId();
        result = result * 59 + (bucketIdValue == null ? 43 : bucketIdValue.hashCode());
        String accessKeyValue = getAccessKey();
        result = result * 59 + (accessKeyValue == null ? 43 : accessKeyValue.hashCode());
        String secretKeyValue = getSecretKey();
        return result * 59 + (secretKeyValue == null ? 43 : secretKeyValue.hashCode());
    }

    @Override
    public String toString() {
        return "IDriveProviderCredentialsEntry(bucketId=" + getBucketId() + ", accessKey=" + getAccessKey()
                + ", secretKey=" + getSecretKey() + ")";
    }
}
