package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class VersioningConfiguration {

    public VersioningConfiguration() {
    }

    @JsonProperty("freeVersions")
    private Integer freeVersions;

    @JsonProperty("maxVersions")
    private Integer maxVersions;

    @JsonProperty("newVersionWaitTime")
    private Integer newVersionWaitTime;

    /**
     * Versioning is on when the version limit is unlimited (-1) or greater than one.
     */
    @JsonIgnore
    public boolean isVersioningEnabled() {
        // Unboxes maxVersions, so a null value throws NullPointerException; 0 and 1 both mean
        // versioning is off.
        return (maxVersions == -1 || maxVersions > 1);
    }

}
