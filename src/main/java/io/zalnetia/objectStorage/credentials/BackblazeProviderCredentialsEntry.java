/*
 * Value object for one Backblaze credential set: bucket id, application key id and application
 * key, each bound to the JSON property of the same name. Equality and hashing cover all three
 * fields, so equal entries hash equally and can be used in sets or as map keys.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BackblazeProviderCredentialsEntry {

    @JsonProperty("bucketId")
    private String bucketId;
    @JsonProperty("applicationKeyId")
    private String applicationKeyId;
    @JsonProperty("applicationKey")
    private String applicationKey;

    public String getBucketId() {
        return bucketId;
    }

    public String getApplicationKeyId() {
        return applicationKeyId;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    @JsonProperty("bucketId")
    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    @JsonProperty("applicationKeyId")
    public void setApplicationKeyId(String applicationKeyId) {
        this.applicationKeyId = applicationKeyId;
    }

    @JsonProperty("applicationKey")
    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof BackblazeProviderCredentialsEntry other)) {
            return false;
        }
        // canEqual is asked of the other object. A subclass that narrows canEqual therefore makes
        // the comparison fail in both directions, which keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        String thisBucketId = getBucketId();
        String otherBucketId = other.getBucketId();
        if (thisBucketId == null ? otherBucketId != null : !thisBucketId.equals(otherBucketId)) {
            return false;
        }
        String thisKeyId = getApplicationKeyId();
        String otherKeyId = other.getApplicationKeyId();
        if (thisKeyId == null ? otherKeyId != null : !thisKeyId.equals(otherKeyId)) {
            return false;
        }
        String thisKey = getApplicationKey();
        String otherKey = other.getApplicationKey();
        if (thisKey == null ? otherKey != null : !thisKey.equals(otherKey)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof BackblazeProviderCredentialsEntry;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in turn, multiplies by 59 and adds the field's hash, or
        // 43 for null. With all three fields null this gives (1*59+43)=102, then 102*59+43=6061,
        // then 6061*59+43=357642.
        int result = 1;
        String bucketIdValue = getBucketId();
        result = result * 59 + (bucketIdValue == null ? 43 : bucketIdValue.hashCode());
        String keyIdValue = getApplicationKeyId();
        result = result * 59 + (keyIdValue == null ? 43 : keyIdValue.hashCode());
        String keyValue = getApplicationKey();
        return result * 59 + (keyValue == null ? 43 : keyValue.hashCode());
    }

    @Override
    public String toString() {
        return "BackblazeProviderCredentialsEntry(bucketId=" + getBucketId() + ", applicationKeyId="
                + getApplicationKeyId() + ", applicationKey=" + getApplicationKey() + ")";
    }
}
