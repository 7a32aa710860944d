/*
 * Guides the user through action-based immutability settings for one stored object on a volume and
 * produces an ObjectPermissionEntry, returned only after a final confirmation. Both public methods
 * first pass canEditImmutability. After that, expiration, recursion and permissions are asked in
 * that order, and a null answer at any step cancels the whole flow. Defaults come from the
 * object's current immutability and the volume's file and folder permissions. When the volume has
 * S3 object lock enabled, permissions are not asked and the volume defaults are used.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.cli.node.CompletionType;
import io.zalnetia.common.model.immutability.FeImmutability;
import io.zalnetia.common.model.immutability.FeImmutabilityModifyMode;
import io.zalnetia.common.model.object.FeObjectImmutabilityRecursionState;
import io.zalnetia.common.model.object.FeObjectImmutabilityState;
import io.zalnetia.common.model.object.ObjectReference;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.common.model.object.RecursionSettings;
import io.zalnetia.common.model.object.StoredObject;
import io.zalnetia.common.model.volume.Volume;
import io.zalnetia.common.util.LocalTimeUtil;

import java.time.Instant;

public class ImmutabilityPrompt {
    private final CLIClient cli;
    private final StoredObject object;
    private final Volume volume;

    public ImmutabilityPrompt(CLIClient cli, StoredObject object, Volume volume) {
        this.cli = cli;
        this.object = object;
        this.volume = volume;
    }

    /**
     * Checks in order that immutability is enabled, that configuration by action is allowed, and
     * that the object is not under S3 lock; it prints the reason for the first check that fails.
     */
    private boolean canEditImmutability() {
        if (!volume.getImmutabilityConf().isEnabled()) {
            cli.printLine("Immutability is not enabled on this volume");
            return false;
        }

        if (!volume.getImmutabilityConf().isCanConfigureByAction()) {
            cli.printLine("Configuration by action is not allowed on this volume");
            return false;
        }

        if (object.getImmutability().getState() == FeObjectImmutabilityState.IMMUTABLE_BY_S3_LOCK) {
            cli.printLine("Please, use S3 API to edit immutability configuration");
            return false;
        }

        return true;
    }

    /**
     * The current expiry is offered as the default only when the object is immutable by action; a
     * blank answer later means an unlimited period.
     */
    private String promptExpiration() {
        Instant instant = object.getImmutability().getState() == FeObjectImmutabilityState.IMMUTABLE_BY_ACTION
                ? object.getImmutability().getUntil() : null;
        return LineInput.readWithCompletion("Expiration date (blank for unlimited period)",
                instant != null
                        ? LocalTimeUtil.formatDateTime(instant.toEpochMilli()) : null,
                CompletionType.DATE_TIME);
    }

    /**
     * Missing recursion settings count as NOT_RECURSIVE. Inherited recursion on a container
     * returns true without asking. Other containers are asked, with yes as the default only for
     * RECURSIVE_OWNER. Non-containers always get false. A null return means cancelled.
     */
    private Boolean promptRecursive() {
        RecursionSettings settings = object.getImmutability().getRecursion();
        FeObjectImmutabilityRecursionState recursionState = settings == null
                ? FeObjectImmutabilityRecursionState.NOT_RECURSIVE
                : settings.getRecursionState();

        boolean isRecursive = recursionState == FeObjectImmutabilityRecursionState.RECURSIVE_INHERITED;
        if (object.getType().isContainer() && !isRecursive) {
            return LineInput.confirm("Recursive permissions", recursionState == FeObjectImmutabilityRecursionState.RECURSIVE_OWNER);
        } else if (object.getType().isContainer() && isRecursive) {
            return true;
        }

        return false;
    }

    /**
     * type only prefixes the prompt texts; defaultPermissions gives the default for each answer.
     */
    private FeImmutability promptPermissions(FeImmutability defaultPermissions, String type) {
        Boolean deletable = LineInput.confirm(type + " delete permission", defaultPermissions.getCanDelete());
        if (deletable == null) return null;
        Boolean renamable = LineInput.confirm(type + " rename permission", defaultPermissions.getCanRename());
        if (renamable == null) return null;

        // The capital letter marks the default choice and follows the current modify mode, e.g.
        // APPEND_ONLY gives "ofA".
        String defaultMode = switch (defaultPermissions.getModifyMode()) {
            case OFF -> "Ofa";
            case FULL -> "oFa";
            case APPEND_ONLY -> "ofA";
        };
        String modifyMode = LineInput.askLetter(type + " modify permission (O)ff | (F)ull | (A)ppendOnly", defaultMode);
        if (modifyMode == null) return null;
        FeImmutabilityModifyMode modifyModeEnum = switch (modifyMode) {
            case "O" -> FeImmutabilityModifyMode.OFF;
            case "F" -> FeImmutabilityModifyMode.FULL;
            case "A" -> FeImmutabilityModifyMode.APPEND_ONLY;
            // Reached only if askLetter returns a letter outside O, F and A.
            default -> throw new IllegalArgumentException("Illegal choice '" + modifyMode + "'");
        };

        return new FeImmutability(deletable, renamable, modifyModeEnum);
    }

    public ObjectPermissionEntry promptImmutabilityConfig() {
        if (!canEditImmutability()) return null;

        String expiration = promptExpiration();
        if (expiration == null) return null;

        // Object lock counts only when the volume has an S3 configuration and that configuration
        // enables it.
        boolean hasObjectLock = volume.getS3Conf() != null && volume.getS3Conf().isObjectLockEnabled();

        Boolean recursive = promptRecursive();
        if (recursive == null) return null;

        // Holds the answer to "Use default permissions" and starts as true, so the object-lock
        // path records true.
        Boolean differentPerms = true;
        FeImmutability filePermission = null;
        FeImmutability folderPermission = null;

        FeImmutability defaultFilePermission = volume.getImmutabilityConf().getFilePermissions();
        FeImmutability defaultFolderPermission = volume.getImmutabilityConf().getFolderPermissions();

        // Under object lock, only the permission matching the object's type is set and the other
        // stays null.
        if (hasObjectLock) {
            cli.print("ObjectLock is enabled on volume. Using default permissions");
            if (object.getType().isContainer()) {
                folderPermission = defaultFolderPermission;
            } else {
                filePermission = defaultFilePermission;
            }
        } else {
            RecursionSettings settings = object.getImmutability().getRecursion();
            // A stored recursion setting replaces the default answer for the next prompt.
            if (settings != null) differentPerms = settings.getUsingDefaultPermissions();

            differentPerms = LineInput.confirm("Use default permissions", differentPerms);
            if (differentPerms == null) return null;
            if (differentPerms) {
                filePermission = defaultFilePermission;
                folderPermission = defaultFolderPermission;
            } else {
                if (object.getType().isContainer()) {
                    // The object's own settings are preferred as defaults; the volume's folder
                    // default is used only when the object has none.
                    FeImmutability objectPermission = object.getImmutability().getSettings() != null
                            ? object.getImmutability().getSettings()
                            : defaultFolderPermission;
                    folderPermission = promptPermissions(objectPermission, "Folder");
                    if (folderPermission == null) return null;
                    // A recursive container also gets file permissions, starting from the volume's
                    // file default; when it is not recursive, filePermission stays null.
                    if (recursive) {
                        filePermission = promptPermissions(defaultFilePermission, "File");
                        if (filePermission == null) return null;
                    }
                } else {
                    FeImmutability objectPermission = object.getImmutability().getSettings() != null
                            ? object.getImmutability().getSettings()
                            : defaultFilePermission;
                    filePermission = promptPermissions(objectPermission, "File");
                    if (filePermission == null) return null;
                }
            }
        }

        // Blank means no expiry date; other text is parsed by CliPrompts.parseInstant.
        Instant expirationDate = !expiration.isBlank()
                ? CliPrompts.parseInstant(expiration)
                : null;

        ObjectPermissionEntry entry = new ObjectPermissionEntry(
                object.getId(),
                recursive,
                expirationDate,
                differentPerms,
                filePermission, folderPermission);

        cli.print(entry.describe(object.getType()));

        // Only an explicit yes returns the entry; no or a cancelled prompt returns null.
        Boolean send = LineInput.confirm("Apply immutability configuration", false);
        if (send != Boolean.TRUE) return null;
        return entry;
    }

    /**
     * Applies the same checks as promptImmutabilityConfig, then wraps only the object's id.
     */
    public ObjectReference buildRetentionUpdate() {
        if (!canEditImmutability()) return null;

        return new ObjectReference(object.getId());
    }
}
