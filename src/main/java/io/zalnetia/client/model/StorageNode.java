/*
 * Abstract base for storage node records read from and written to JSON, where the type string
 * selects which concrete subclass Jackson builds. Lombok gives every field a getter and setter,
 * plus the no-argument constructor Jackson needs, while the ten-argument constructor lets
 * subclasses fill everything except fixedNodeIndex and region.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * With EXISTING_PROPERTY and visible=true, the type value both picks the subclass and is bound
 * into the type field, and on writing that same field serves as the type id.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ListNodesRequest.class, name = "publicCloud"),
        @JsonSubTypes.Type(value = ExtendedModel.class, name = "zalnetia"),
        @JsonSubTypes.Type(value = PrivateCloudNode.class, name = "privateCloud"),
        @JsonSubTypes.Type(value = OnPremNode.class, name = "onPrem")
})
@Getter
@Setter
@NoArgsConstructor
public abstract class StorageNode {

    @JsonProperty("id")
    private String nodeId;

    @JsonProperty("providerId")
    private String providerId;

    @JsonProperty("name")
    private String name;

    @JsonProperty("ttfb")
    private Integer ttfb;

    @JsonProperty("minStorageDuration")
    private Integer minStorageDuration;

    @JsonProperty("bucketId")
    private String bucketId;

    @JsonProperty("isDoubleBucket")
    private Boolean isDoubleBucket;

    @JsonProperty("metadataBucketId")
    private String metadataBucketId;

    @JsonProperty("fixedNodeIndex")
    private Integer fixedNodeIndex;

    // Primitive, so an absent isAnonymized reads as false, while the boxed isDoubleBucket stays
    // null.
    @JsonProperty("isAnonymized")
    private boolean isAnonymized;

    @JsonProperty("type")
    private String type;

    @JsonProperty("region")
    private String region;

    // fixedNodeIndex is not set here
    public StorageNode(String nodeId, String providerId, String name, Integer ttfb, Integer minStorageDuration,
            String bucketId, Boolean isDoubleBucket, String metadataBucketId, boolean isAnonymized, String type) {
        // region is not assigned here either and stays null until its setter runs.
        this.nodeId = nodeId;
        this.providerId = providerId;
        this.name = name;
        this.ttfb = ttfb;
        this.minStorageDuration = minStorageDuration;
        this.bucketId = bucketId;
        this.isDoubleBucket = isDoubleBucket;
        this.metadataBucketId = metadataBucketId;
        this.isAnonymized = isAnonymized;
        this.type = type;
    }
}
