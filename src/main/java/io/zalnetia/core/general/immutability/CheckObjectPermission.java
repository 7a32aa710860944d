package io.zalnetia.core.general.immutability;

/**
 * Controls how {@code ImmutabilityEnforcer.enforcePermission} and
 * {@code clearImmutability} check whether the context user has permission to change the
 * immutability of the target object before clearing action immutability.
 *
 * SKIP_PERMISSION: just clear without any permission check.
 * CHECK_PERMISSION: clear only if the caller has permission on the exact path, it does not matter if
 * enforced recursively or not
 * CHECK_RECURSIVE_PERMISSION: when enforced recursively, clear only if the caller has permission on the recursive path
 */
public enum CheckObjectPermission {
    /**
     * SKIP_PERMISSION still clears only immutability whose reason is ACTION; with
     * CHECK_RECURSIVE_PERMISSION, non-recursive action immutability clears unchecked.
     */
    SKIP_PERMISSION,
    CHECK_PERMISSION,
    CHECK_RECURSIVE_PERMISSION
}
