/*
 * Immutable per-volume display settings read from the legacy public.conf drive maps. Jackson binds
 * each entry's name, visible and asDrive fields through the creator constructor, and the migrator
 * copies them into a new volume configuration.
 */
package io.zalnetia.core.general.migration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class VolumeVisibility {
    private final String name;
    private final boolean visible;
    private final boolean asDrive;

    @JsonCreator
    public VolumeVisibility(@JsonProperty("name") String name,
                            @JsonProperty("visible") boolean visible,
                            @JsonProperty("asDrive") boolean asDrive) {
        this.name = name;
        this.visible = visible;
        this.asDrive = asDrive;
    }

    @JsonProperty("name") public String getName() { return name; }
    @JsonProperty("visible") public boolean getVisible() { return visible; }
    @JsonProperty("asDrive") public boolean getAsDrive() { return asDrive; }
}
