package io.zalnetia.core.general.volumes;

/**
 * Outcome of VolumePermissions.resolveAccess: whether the path lacks read and write access, and
 * whether permission rules are set below it.
 */
public record AccessResult(boolean denied, boolean hasRulesBelow) {
}
