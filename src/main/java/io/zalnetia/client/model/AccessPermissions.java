/*
 * Holds the permissions carried in JSON: a set of volume-level actions and a list of per-object
 * permissions, bound by the annotated names.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class AccessPermissions {
    @JsonProperty("volumeActions")
    private Set<VolumePermissionActionEnum> volumeActions;
    @JsonProperty("objectPermissions")
    private List<ObjectPermissions> objectPermissions;

    /**
     * Getters return the stored collections themselves, not copies.
     */
    public Set<VolumePermissionActionEnum> getVolumeActions() {
        return volumeActions;
    }

    public List<ObjectPermissions> getObjectPermissions() {
        return objectPermissions;
    }

    @JsonProperty("volumeActions")
    public void setVolumeActions(Set<VolumePermissionActionEnum> value) {
        this.volumeActions = value;
    }

    @JsonProperty("objectPermissions")
    public void setObjectPermissions(List<ObjectPermissions> value) {
        this.objectPermissions = value;
    }
}
