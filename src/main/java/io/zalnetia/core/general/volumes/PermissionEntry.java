package io.zalnetia.core.general.volumes;

import io.zalnetia.client.model.ObjectPermissionsActionEnum;
import io.zalnetia.client.model.VolumePermissionActionEnum;

import java.util.NavigableMap;
import java.util.Set;

/**
 * A volume's permissions as VolumePermissions keeps them: the volume actions and the object
 * actions by rooted path prefix, in path order.
 */
final class PermissionEntry {
    private final Set<VolumePermissionActionEnum> actions;
    private final NavigableMap<String, Set<ObjectPermissionsActionEnum>> paths;

    PermissionEntry(Set<VolumePermissionActionEnum> actions, NavigableMap<String, Set<ObjectPermissionsActionEnum>> paths) {
        this.actions = actions;
        this.paths = paths;
    }

    Set<VolumePermissionActionEnum> getActions() {
        return actions;
    }

    NavigableMap<String, Set<ObjectPermissionsActionEnum>> getPaths() {
        return paths;
    }
}
