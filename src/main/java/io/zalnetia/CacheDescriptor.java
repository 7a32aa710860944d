package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.core.storageService.cache.CacheState;
import io.zalnetia.core.storageService.cache.location.CacheDiskLocation;

/**
 * One entry of the settings' cacheDisks list: where a cache lives, its state and its size limit.
 * The flag is the encryption setting of a cache that waits in RECOVERY state. The state is stored
 * as CacheState.asString().
 */
public class CacheDescriptor {
    private final String id;
    private final CacheDiskLocation location;
    private CacheState state;
    private long capacity;
    private final boolean recoveryEncryptionEnabled;

    @JsonCreator
    public CacheDescriptor(@JsonProperty("id") String id,
                           @JsonProperty("location") CacheDiskLocation location,
                           @JsonProperty("state") String state,
                           @JsonProperty("maxSize") long capacity,
                           @JsonProperty("recoveryEncryptionEnabled") boolean recoveryEncryptionEnabled) {
        this(id, location, CacheState.fromString(state), capacity, recoveryEncryptionEnabled);
    }

    public CacheDescriptor(String id, CacheDiskLocation location, CacheState state, long capacity, boolean recoveryEncryptionEnabled) {
        this.id = id;
        this.location = location;
        this.state = state;
        this.capacity = capacity;
        this.recoveryEncryptionEnabled = recoveryEncryptionEnabled;
    }

    public CacheDescriptor(String id, CacheDiskLocation location, CacheState state, long capacity) {
        this(id, location, state, capacity, false);
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("location")
    public CacheDiskLocation getLocation() {
        return location;
    }

    @JsonIgnore
    public CacheState getState() {
        return state;
    }

    @JsonProperty("state")
    String getStateName() {
        return state == null ? null : state.asString();
    }

    public void setState(CacheState state) {
        this.state = state;
    }

    @JsonProperty("maxSize")
    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    @JsonProperty("recoveryEncryptionEnabled")
    public boolean getRecoveryEncryptionEnabled() {
        return recoveryEncryptionEnabled;
    }

    /**
     * The same flag under the name the settings use when they rebuild a descriptor.
     */
    @JsonIgnore
    public boolean getEnabled() {
        return recoveryEncryptionEnabled;
    }
}
