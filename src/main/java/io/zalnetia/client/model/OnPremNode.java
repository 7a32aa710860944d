/*
 * Storage node that adds a protocol string to the StorageNode fields; the protocol can be set as a
 * raw string or from an OnPremNodeProtocol, which is stored as its value.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

@Getter
public class OnPremNode extends StorageNode {
    @JsonProperty("protocol")
    private String protocol = null;

    public OnPremNode() {
    }

    public OnPremNode(final String nodeId,
                      final String providerId,
                      final String name,
                      final Integer ttfb,
                      final Integer minStorageDuration,
                      final String bucketId,
                      final Boolean isDoubleBucket,
                      final String metadataBucketId,
                      final boolean anonymized,
                      final String region,
                      final String protocol) {
        // The first ten arguments go unchanged to StorageNode; only protocol is kept in this
        // class.
        super(nodeId, providerId, name, ttfb,
            minStorageDuration, bucketId, isDoubleBucket,
            metadataBucketId, anonymized, region);
        this.protocol = protocol;
    }

    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    /**
     * Stores the enum's getValue() string, so getProtocol returns a String whichever setter was
     * used; a null argument throws NullPointerException.
     */
    public void setProtocol(final OnPremNodeProtocol protocol) {
        this.protocol = protocol.getValue();
    }
}
