/*
 * Immutable holder for one legacy cache disk entry. Jackson builds it from JSON through the
 * annotated constructor and writes it back through the getters under the same four names. The
 * migrator reads each cacheDisks node into it.
 */
package io.zalnetia.core.general.migration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CacheDiskConfig {
    private final String id;
    private final String location;
    private final String state;
    /**
     * A JSON entry without maxSize binds as 0 under default Jackson settings.
     */
    private final long maxSize;

    @JsonCreator
    public CacheDiskConfig(@JsonProperty("id") String id,
                           @JsonProperty("location") String location,
                           @JsonProperty("state") String state,
                           @JsonProperty("maxSize") long maxSize) {
        this.id = id;
        this.location = location;
        this.state = state;
        this.maxSize = maxSize;
    }

    @JsonProperty("id") public String getId() { return id; }
    @JsonProperty("location") public String getLocation() { return location; }
    @JsonProperty("state") public String getState() { return state; }
    @JsonProperty("maxSize") public long getMaxSize() { return maxSize; }
}
