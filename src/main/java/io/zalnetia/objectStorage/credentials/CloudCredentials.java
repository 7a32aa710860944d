/*
 * Abstract base for the storage settings of one cloud: cloud id, location and storage class.
 * Jackson picks the concrete subclass from the cloudId value, and several cloud names share one
 * subclass.
 */
package io.zalnetia.objectStorage.credentials;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * EXISTING_PROPERTY with visible=true keeps cloudId an ordinary property. It is both used as the
 * type id and stored in the cloudId field, and on output it is written once, from that field. The
 * seventeen names listed are the same as the CloudId values.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "cloudId", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = BucketEndpointSettings.class, name = "amazon"),
        @JsonSubTypes.Type(value = GoogleCredentials.class, name = "google"),
        @JsonSubTypes.Type(value = AzureCredentials.class, name = "azure"),
        @JsonSubTypes.Type(value = IbmCredentials.class, name = "ibm"),
        @JsonSubTypes.Type(value = EndpointSettings.class, name = "ovh"),
        @JsonSubTypes.Type(value = BucketEndpointSettings.class, name = "backblaze"),
        @JsonSubTypes.Type(value = BucketEndpointSettings.class, name = "oracle"),
        @JsonSubTypes.Type(value = BucketEndpointSettings.class, name = "wasabi"),
        @JsonSubTypes.Type(value = BucketEndpointSettings.class, name = "idrive"),
        @JsonSubTypes.Type(value = BucketNameSettings.class, name = "tencent"),
        @JsonSubTypes.Type(value = BucketEndpointSettings.class, name = "impossible"),
        @JsonSubTypes.Type(value = BucketEndpointSettings.class, name = "scaleway"),
        @JsonSubTypes.Type(value = BucketEndpointSettings.class, name = "ionos"),
        @JsonSubTypes.Type(value = BucketEndpointSettings.class, name = "seagate"),
        @JsonSubTypes.Type(value = BucketEndpointSettings.class, name = "peasoup"),
        @JsonSubTypes.Type(value = BucketEndpointSettings.class, name = "minio"),
        @JsonSubTypes.Type(value = BucketEndpointSettings.class, name = "zadara")
})
public abstract class CloudCredentials {

    // Holds the type name that selected the subclass. For clouds sharing BucketEndpointSettings it
    // is the only thing telling them apart after reading.
    @JsonProperty("cloudId")
    private String cloudId;
    @JsonProperty("location")
    private Location location;
    @JsonProperty("storageClass")
    private String storageClass;

    public String getCloudId() {
        return cloudId;
    }

    public Location getLocation() {
        return location;
    }

    public String getStorageClass() {
        return storageClass;
    }

    @JsonProperty("cloudId")
    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    @JsonProperty("location")
    public void setLocation(Location location) {
        this.location = location;
    }

    @JsonProperty("storageClass")
    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    /**
     * The account the node's storage belongs to, where the cloud has one; null otherwise.
     */
    @JsonIgnore
    public String getAccountName() {
        // @JsonIgnore keeps this derived value out of the JSON output. AzureCredentials overrides
        // it to return its storage account name.
        return null;
    }
}
