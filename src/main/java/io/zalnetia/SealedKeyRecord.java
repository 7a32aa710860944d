/*
 * Record of a versioned byte payload with creation time, last-use time, a list of integer indexes
 * and a revoked flag, stored by Jackson under properties "1" to "6". The name is not among them
 * and is assigned through setKey. Apart from the name, only the revoked flag can change after
 * construction.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SealedKeyRecord extends KeyBearing {
    private String name;

    private final int version;
    private final long lastUsedAt;
    private final long createdAt;
    private final byte[] payload;
    private final List<Integer> indexes;
    private boolean revoked;

    /**
     * New records always start unrevoked. Note that the parameter order is createdAt, payload,
     * then lastUsedAt.
     */
    public SealedKeyRecord(int version, long createdAt, byte[] payload, long lastUsedAt, List<Integer> indexes) {
        this.version = version;
        this.lastUsedAt = lastUsedAt;
        this.createdAt = createdAt;
        this.payload = payload;
        this.indexes = indexes;
        this.revoked = false;
    }

    /**
     * Takes the revoked flag explicitly, so a stored record can be rebuilt in its revoked state.
     */
    public SealedKeyRecord(
            @JsonProperty("1") int version,
            @JsonProperty("2") long createdAt,
            @JsonProperty("3") byte[] payload,
            @JsonProperty("4") long lastUsedAt,
            @JsonProperty("5") List<Integer> indexes,
            @JsonProperty("6") boolean revoked
    ) {
        this.version = version;
        this.lastUsedAt = lastUsedAt;
        this.createdAt = createdAt;
        this.payload = payload;
        this.indexes = indexes;
        this.revoked = revoked;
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

    @JsonProperty("5")
    public List<Integer> getIndexes() {
        return indexes;
    }


    @JsonProperty("6")
    public boolean getRevoked() {
        return revoked;
    }

    @Override
    protected void setKey(Object key) {
        // Any key that is not a String throws ClassCastException.
        this.name = (String) key;
    }

    /**
     * Revocation is one-way: no method clears the flag.
     */
    @JsonIgnore
    public void revoke() {
        this.revoked = true;
    }
}
