/*
 * Reads version, creation time, payload and last-use time under the same property numbers "1" to
 * "4" that SealedKeyRecord uses, without its indexes or revoked flag. The name is assigned through
 * setKey rather than stored.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SealedKeyRecordLite extends KeyBearing {
    private String name;

    private final int version;
    private final long lastUsedAt;
    private final long createdAt;
    private final byte[] payload;

    /**
     * The parameter order is version, createdAt, payload, lastUsedAt, which matches the numbered
     * properties.
     */
    @JsonCreator
    public SealedKeyRecordLite(
            @JsonProperty("1") int version,
            @JsonProperty("2") long createdAt,
            @JsonProperty("3") byte[] payload,
            @JsonProperty("4") long lastUsedAt
    ) {
        this.version = version;
        this.payload = payload;
        this.createdAt = createdAt;
        this.lastUsedAt = lastUsedAt;
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    @JsonProperty("1")
    public int getVersion() {
        return version;
    }

    @JsonProperty("2")
    public long getCreatedAt() {
        return createdAt;
    }

    @JsonProperty("3")
    public byte[] getPayload() {
        return payload;
    }

    @JsonProperty("4")
    public long getLastUsedAt() {
        return lastUsedAt;
    }

    @JsonIgnore
    @Override
    protected void setKey(Object key) {
        // Any key that is not a String throws ClassCastException.
        this.name = (String) key;
    }

}
