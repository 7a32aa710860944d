/*
 * Decides whether a file or directory is immutable and why, and applies, clears and reports that
 * state. resolveReason ranks the causes: an active S3 object lock on any version comes first, then
 * an IMMUTABILITY_INFO extended attribute set by an action, then a recursive entry held by the
 * directory service, and last a volume policy that is still inside its retention window. The
 * permission getters, the retention helpers and getImmutabilityState all start from that reason,
 * and getImmutabilityInfo supplies the permissions to use. The volume settings used are the ones
 * in force at the node's last change time. Permission checks go through the VolumePermissions
 * context, so setContext must be called before any method that reaches matchesPath or
 * matchesRecursivePath.
 */
package io.zalnetia.core.general.immutability;

import io.zalnetia.client.model.BucketVersioningState;
import io.zalnetia.client.model.ImmutabilityPolicyConfiguration;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.model.immutability.FeImmutability;
import io.zalnetia.common.model.immutability.FeImmutabilityModifyMode;
import io.zalnetia.common.model.object.FeObjectImmutability;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.TimeUtils;
import io.zalnetia.core.ZalnetiaXAttrs;
import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.general.exceptions.DetailedException;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.general.volumes.VolumeManager;
import io.zalnetia.core.general.volumes.VolumePermissions;
import io.zalnetia.core.rocksdb.repository.immutability.ImmutabilityProperties;
import io.zalnetia.core.rocksdb.repository.immutability.ModifyMode;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.ObjectLockConfiguration;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.S3RetentionMode;
import io.zalnetia.InternalErrorException;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Service class for enforce immutability on objects.
 *
 * Immutability can be enforced by policy, by S3 object lock or by an action performed on the object or its parent directory.
 */
public class ImmutabilityEnforcer {

    private final DirectoryService directoryService;
    private final VolumeManager volumes;

    /**
     * Mutable and shared by every call on this instance; it holds the permissions of the current
     * caller, and matchesPath/matchesRecursivePath read it without a null check.
     */
    private VolumePermissions context;

    /**
     * Constructor.
     *
     * @param directoryService Directory service.
     * @param volumes          Volume manager.
     */
    public ImmutabilityEnforcer(DirectoryService directoryService, VolumeManager volumes) {
        this.directoryService = directoryService;
        this.volumes = volumes;
    }

    public void setContext(VolumePermissions context) {
        this.context = context;
    }

    /**
     * Immutability when performing an action by the user.
     *
     * @param fileNode        File node.
     * @param permissionEntry User action permissions.
     * @throws OperationNotAllowedException Operation not allowed
     * @throws DetailedException            Detailed exception
     */
    public void applyImmutability(FileNode fileNode, ObjectPermissionEntry permissionEntry, boolean flagStrict) throws OperationNotAllowedException, DetailedException {
        // The root path is never made immutable, and resolveReason also reports it as
        // NOT_IMMUTABLE.
        if (fileNode.getFullPath().equals("/")) return;

        final var volume = volumes.getVolumeByMetadata(fileNode);

        // The later of the IMMUTABILITY_LAST_MODIFIED time (or the modified time) and the change
        // time selects which dated volume configuration applies; the same max is used throughout
        // the class.
        final var timeMs = CommonUtils.max(getLastModifiedMillis(fileNode), fileNode.getChangeTimeMillis());
        final var volumeConfiguration = volume.getImmutabilityConf();
        final var immutabilityPolicyConfiguration = volumeConfiguration.configurationAt(timeMs).getPolicyConfiguration();

        if (!volumeConfiguration.isEnabled()) return;
        if (!volumeConfiguration.isCanConfigureByAction()) return;
        // When overriding is not allowed, only a permission entry that uses the default
        // permissions can be applied; any custom entry is rejected.
        if (!volumeConfiguration.isCanBeOverridden() && !permissionEntry.getUseDefaultPermissions()) {
            throw OperationNotAllowedException.forImmutabilityCannotBeOverridden();
        }

        // matchesPath reporting a match for this path (recursively when the entry is recursive)
        // means the caller may not set immutability here, and the error names whether recursive
        // permission was the missing one.
        if (matchesPath(fileNode.getNamespace().getNamespaceId(), fileNode.getPath(), permissionEntry.getRecursive())) {
            if (permissionEntry.getRecursive()) throw OperationNotAllowedException.forNoRecursiveImmutabilityPermission(fileNode.getPath());

            throw OperationNotAllowedException.forNoImmutabilityPermission(fileNode.getPath());
        }

        // On object-lock volumes a custom permission entry is accepted without being stored; only
        // default-permission entries get past this point.
        if (volume.getS3Conf().getObjectLockEnabled() && !permissionEntry.getUseDefaultPermissions()) {
            return;
        }

        final var immutabilityReason = getImmutabilityReason(fileNode);
        // An object under an active S3 lock is left untouched, with no error.
        if (immutabilityReason == ImmutabilityReason.S3_LOCK) return;

        // May be null; the non-recursive branch below then stores a null value under the key.
        final ImmutabilityProperties immutabilityProperties = ImmutabilityProperties.of(permissionEntry, fileNode.getNodeType(), volumeConfiguration);

        // In strict mode an object that the policy already retains cannot get action immutability,
        // and DetailedException is thrown before anything is cleared.
        if (flagStrict && immutabilityPolicyConfiguration != null) {
            if (isRetainedByPolicy(fileNode, immutabilityPolicyConfiguration)) throw new DetailedException();
        }

        // Only a directory with a non-recursive entry gets CHECK_RECURSIVE_PERMISSION. For
        // example, isFile=false and recursive=false gives !(false) = true, so a recursive entry it
        // owns is removed only if the caller passes the recursive-path check. A file, or any
        // recursive entry, clears without a check.
        final var removeImmutabilityPermission = !(fileNode.isFile() || permissionEntry.getRecursive())
            ? CheckObjectPermission.CHECK_RECURSIVE_PERMISSION
            : CheckObjectPermission.SKIP_PERMISSION;

        // Existing action immutability is removed before the new one is written, so recursive and
        // per-node state never pile up. In strict mode any existing action immutability makes this
        // throw DetailedException, which stops the reapply.
        clearImmutability(fileNode, removeImmutabilityPermission, flagStrict);

        // A recursive directory entry is kept by the directory service. Every other case is kept
        // in the node's own extended attribute and saved through updateNode.
        if (fileNode.isDirectory() && permissionEntry.getRecursive()) {
            directoryService.setRecursiveImmutability(fileNode, immutabilityProperties);
        } else {
            if (immutabilityProperties != null) {
                fileNode.setXAttr(ZalnetiaXAttrs.IMMUTABILITY_INFO.getKey(), ImmutabilityProperties.serialize(immutabilityProperties), false);
                fileNode.setDirty(true);
            } else {
                // resolveReason still counts a key whose value is null as ACTION, so this marks
                // the node immutable with volume defaults rather than clearing it.
                fileNode.setXAttr(ZalnetiaXAttrs.IMMUTABILITY_INFO.getKey(), null, false);
                fileNode.setDirty(true);
            }

            directoryService.updateNode(fileNode, false);
        }
    }

    /**
     * Returns false when the node is not immutable by action, meaning there is nothing to clear.
     * SKIP_PERMISSION falls through the switch and returns true with no check.
     */
    private boolean checkActionPermission(FileNode fileNode, CheckObjectPermission checkObjectPermission) throws OperationNotAllowedException {
        if (getImmutabilityReason(fileNode) != ImmutabilityReason.ACTION) {
            return false;
        }

        // Whether this exact path owns a recursive entry decides which permission the
        // CHECK_PERMISSION case needs.
        final boolean enforceRecursive = directoryService.isRecursiveImmutabilityOwner(volumes.getVolumeByMetadata(fileNode), fileNode.getPath());
        switch (checkObjectPermission) {
            case CHECK_PERMISSION:
                if (matchesPath(fileNode.getNamespace().getNamespaceId(), fileNode.getPath(), enforceRecursive)) {
                    if (enforceRecursive) {
                        throw OperationNotAllowedException.forNoRecursiveImmutabilityPermission(fileNode.getPath());
                    } else {
                        throw OperationNotAllowedException.forNoImmutabilityPermission(fileNode.getPath());
                    }
                }

                break;
            case CHECK_RECURSIVE_PERMISSION:
                // Only a path that owns a recursive entry is checked here; a node that only
                // inherits one passes without a check.
                if (enforceRecursive && matchesRecursivePath(fileNode.getNamespace().getNamespaceId(), fileNode.getPath())) {
                    throw OperationNotAllowedException.forNoRecursiveImmutabilityPermission(fileNode.getPath());
                }
                break;
        }

        return true;
    }

    /**
     * With flagStrict false, clearImmutability never reaches its own DetailedException branches,
     * so the catch only satisfies the signature. OperationNotAllowedException from the permission
     * check still reaches the caller.
     */
    public void enforcePermission(FileNode fileNode, CheckObjectPermission checkObjectPermission) throws OperationNotAllowedException {
        try {
            clearImmutability(fileNode, checkObjectPermission, false);
        } catch (DetailedException ignored) {
        }
    }

    /**
     * Remove immutability for file or directory.
     *
     * @param fileNode             File node.
     * @param checkObjectPermission Controls which immutability paths are checked for permission
     *                              before removal. See {@link CheckObjectPermission}.
     * @param flagStrict           Controls detailed exception reporting
     * @return true if changes have been made, false otherwise
     * @throws OperationNotAllowedException Operation not allowed
     */
    public boolean clearImmutability(FileNode fileNode, CheckObjectPermission checkObjectPermission, boolean flagStrict) throws OperationNotAllowedException, DetailedException {
        // Nodes that are not immutable by action, including ones held by policy or S3 lock, are
        // left as they are and report no change.
        if (!checkActionPermission(fileNode, checkObjectPermission)) {
            return false;
        }

        boolean changes = false;

        // The recursive entry is removed first, then the node's own attribute; both can exist
        // together and both are cleared in one call. In strict mode DetailedException is raised
        // before anything changes.
        if (directoryService.isRecursiveImmutabilityOwner(volumes.getVolumeByMetadata(fileNode), fileNode.getPath())) {
            if (flagStrict) throw new DetailedException();
            directoryService.removeRecursiveImmutability(volumes.getVolumeByMetadata(fileNode), fileNode.getPath());
            directoryService.updateNode(fileNode, false);
            changes = true;
        }

        if (fileNode.getXAttrs().containsKey(ZalnetiaXAttrs.IMMUTABILITY_INFO.getKey())) {
            if (flagStrict) throw new DetailedException();

            fileNode.removeXAttr(ZalnetiaXAttrs.IMMUTABILITY_INFO.getKey());
            fileNode.setDirty(true);
            directoryService.updateNode(fileNode, false);
            changes = true;
        }

        return changes;
    }


    /**
     * Checks the immutability permission on the file and finalizes the retention of the given version.
     *
     * @param fileNode     File node.
     * @param fileVersion  File version.
     * @param oldRetention Previous retention configuration.
     * @throws OperationNotAllowedException Operation not allowed
     */
    public void guardDeletion(FileNode fileNode, FileVersion fileVersion, ObjectLockConfiguration oldRetention) throws OperationNotAllowedException {
        // Deletion is guarded only when immutability is on for the volume; otherwise retention is
        // not touched either.
        final var vol = volumes.getVolumeByMetadata(fileNode);

        if (!vol.getImmutabilityConf().isEnabled()) return;

        // The non-recursive permission check runs before any retention change, so a refused caller
        // leaves the version as it was.
        if (matchesPath(fileNode.getNamespace().getNamespaceId(), fileNode.getPath(), false)) throw OperationNotAllowedException.forNoImmutabilityPermission(fileNode.getPath());

        finalizeRetention(fileNode, fileVersion, oldRetention);
    }


    /**
     * Finalizes the retention of the file's current version.
     *
     * @param fileNode     File node.
     * @param oldRetention Previous retention configuration.
     */
    public void applyRetention(FileNode fileNode, ObjectLockConfiguration oldRetention) {
        // Same as guardDeletion but without the permission check, and it always works on the
        // current version.
        final var vol = volumes.getVolumeByMetadata(fileNode);

        if (!vol.getImmutabilityConf().isEnabled()) return;

        finalizeRetention(fileNode, fileNode.getCurrentVersion(), oldRetention);
    }

    /**
     * Puts the given lock configuration back on a file version. It does nothing for directories
     * and for files held by policy or action, since getRetentionConfig builds their lock from
     * those sources. For NOT_IMMUTABLE or S3_LOCK it writes the version, marks versions dirty and
     * saves the node.
     */
    public void finalizeRetention(FileNode fileNode, FileVersion fileVersion, ObjectLockConfiguration oldRetention) {
        if (fileNode.isDirectory()) return;

        final var reason = getImmutabilityReason(fileNode);
        switch (reason) {
            case POLICY, ACTION -> {
                return;
            }
        }

        fileVersion.setObjectLockConfiguration(oldRetention);
        fileNode.markVersionsDirty();
        directoryService.updateNode(fileNode, false);
    }

    /**
     * Check if file is immutable.
     *
     * @param fileNode File node.
     * @return If true, then file is immutable.
     */
    public boolean isImmutable(FileNode fileNode) {
        // APPEND_ONLY counts as not immutable here; only a mode of IMMUTABLE returns true.
        var mode = getModifyMode(fileNode);
        return mode == ModifyMode.IMMUTABLE;
    }

    public boolean isObjectRetained(FileNode fileNode) {
        final var volume = volumes.getVolumeByMetadata(fileNode);
        // A node with no volume is reported as not retained.
        if (volume == null) return false;

        long mTime = CommonUtils.max(fileNode.getChangeTimeMillis(), getLastModifiedMillis(fileNode));
        return isRetainedAt(volume, mTime);
    }

    /**
     * Reports only whether a configured policy was enabled at the given time; it does not check
     * whether this node's retention window has started or ended, as isRetainedByPolicy does.
     */
    public boolean isRetainedAt(Volume volume, long timeMs) {
        var repositoryImmutabilityConfig = volume.getImmutabilityConf().configurationAt(timeMs);
        return repositoryImmutabilityConfig.isEnabled()
            && repositoryImmutabilityConfig.getPolicyConfiguration() != null && repositoryImmutabilityConfig.getPolicyConfiguration().isConfigured();
    }

    /**
     * Check if the file can be modified..
     *
     * @param fileNode File node.
     * @return If true, then file can be modified.
     */
    public boolean canModify(FileNode fileNode) throws InternalErrorException {
        return canModifyChecked(fileNode, false);
    }

    /**
     * Check if the file can be modified.
     *
     * @param fileNode   File node.
     * @param flagStrict If true, versions under governance hold do not count as S3 locked.
     * @return If true, then file can be modified.
     */
    public boolean canModifyChecked(FileNode fileNode, boolean flagStrict) throws InternalErrorException {
        // flagStrict is passed to findRetainedVersions, so in strict mode versions under a
        // governance hold alone do not make the file S3-locked.
        if (resolveReason(fileNode, flagStrict) != ImmutabilityReason.NOT_IMMUTABLE) {
            var info = getImmutabilityInfo(fileNode);

            // Any mode other than EDIT blocks modification, so APPEND_ONLY also returns false
            // here.
            if (fileNode.isFile() && info.getFileModifyMode() != ModifyMode.EDIT) {
                return false;
            }
            if (fileNode.isDirectory() && info.getFolderModifyMode() != ModifyMode.EDIT) {
                return false;
            }
        }

        return true;
    }

    public boolean canDelete(FileNode fileNode) {
        if (getImmutabilityReason(fileNode) != ImmutabilityReason.NOT_IMMUTABLE) {
            var info = getImmutabilityInfo(fileNode);
            if (fileNode.isFile() && !info.canDeleteFile()) {
                return false;
            }
            if (fileNode.isDirectory() && !info.canDeleteFolder()) {
                return false;
            }
        }

        return true;
    }

    public boolean canRename(FileNode fileNode) {
        if (getImmutabilityReason(fileNode) != ImmutabilityReason.NOT_IMMUTABLE) {
            var info = getImmutabilityInfo(fileNode);
            if (fileNode.isFile() && !info.canRenameFile()) {
                return false;
            }
            if (fileNode.isDirectory() && !info.canRenameFolder()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get ModifyMode for file or directory.
     *
     * @param fileNode File node.
     * @return Modify mode
     */
    public ModifyMode getModifyMode(FileNode fileNode) {
        if (getImmutabilityReason(fileNode) != ImmutabilityReason.NOT_IMMUTABLE) {
            var info = getImmutabilityInfo(fileNode);

            if (fileNode.isFile()) {
                return info.getFileModifyMode();
            }
            if (fileNode.isDirectory()) {
                return info.getFolderModifyMode();
            }
        }

        return ModifyMode.EDIT;
    }

    /**
     * Check if immutable.
     *
     * @param fileNode File node.
     * @return Immutability reason.
     */
    public ImmutabilityReason getImmutabilityReason(FileNode fileNode) {
        return resolveReason(fileNode, false);
    }

    /**
     * The order of checks sets the priority: S3 lock, then the node attribute, then the recursive
     * entry, then policy. An expired action attribute falls through to the later checks instead of
     * returning NOT_IMMUTABLE.
     */
    private ImmutabilityReason resolveReason(FileNode fileNode, boolean flagStrict) {
        if (fileNode.getFullPath().equals("/")) {
            return ImmutabilityReason.NOT_IMMUTABLE;
        }

        final var volume = volumes.getVolumeByMetadata(fileNode);
        final var mTime = CommonUtils.max(fileNode.getChangeTimeMillis(), getLastModifiedMillis(fileNode));
        final var immutabilityConf = volume.getImmutabilityConf().configurationAt(mTime);


        final var s3Config = volume.getS3Conf();
        BucketVersioningState versioningState = BucketVersioningState.fromValue(s3Config.getBucketVersioningState());
        // Versions are checked for locks only when bucket versioning is active and object lock is
        // enabled on the volume, and its immutability is on (as for a lock's permission check and retention).
        if (versioningState == BucketVersioningState.ACTIVE && s3Config.getObjectLockEnabled() && volume.getImmutabilityConf().isEnabled()) {
            // When flagStrict is true, governance-held versions are ignored, so a file held only
            // by governance can still resolve to a weaker reason or NOT_IMMUTABLE.
            var retainedVersions = findRetainedVersions(fileNode, flagStrict);
            if (!retainedVersions.isEmpty()) return ImmutabilityReason.S3_LOCK;
        }

        final var xattrs = fileNode.getXAttrs();
        if (xattrs.containsKey(ZalnetiaXAttrs.IMMUTABILITY_INFO.getKey())) {
            var bytes = xattrs.get(ZalnetiaXAttrs.IMMUTABILITY_INFO.getKey());
            // A key that is present with a null value counts as ACTION with no expiry.
            if (bytes != null) {
                final var immutabilityInfo = ImmutabilityProperties.deserialize(bytes);
                if (immutabilityInfo.getExpirationMillis() == null) return ImmutabilityReason.ACTION;
                // The expiry is inclusive: at exactly the expiration millisecond the node is still
                // immutable by action.
                if (Instant.now().toEpochMilli() <= immutabilityInfo.getExpirationMillis())
                    return ImmutabilityReason.ACTION;
            } else {
                return ImmutabilityReason.ACTION;
            }

        }

        // A failed lookup of the recursive entry is ignored, and the policy check still runs.
        try {
            final var immutabilityPermissionEntry = directoryService.getRecursiveImmutability(volumes.getVolumeByMetadata(fileNode), fileNode.getPath());
            if (immutabilityPermissionEntry != null) {
                if (immutabilityPermissionEntry.getExpirationMillis() == null) return ImmutabilityReason.ACTION;
                // Same inclusive expiry rule as for the node attribute; an expired recursive entry
                // falls through to the policy check.
                if (Instant.now().toEpochMilli() <= immutabilityPermissionEntry.getExpirationMillis())
                    return ImmutabilityReason.ACTION;
            } else {
                return ImmutabilityReason.ACTION;
            }
        } catch (InternalErrorException ignored) {
        }

        if (immutabilityConf.isEnabled() && immutabilityConf.getPolicyConfiguration() != null && isRetainedByPolicy(fileNode, immutabilityConf.getPolicyConfiguration())) {
            return ImmutabilityReason.POLICY;
        }

        return ImmutabilityReason.NOT_IMMUTABLE;
    }

    /**
     * Reads the override time as decimal epoch milliseconds in UTF-8 text. A missing or unparsable
     * value falls back to the node's modified time.
     */
    private Instant getLastModifiedInstant(FileNode fileNode) {
        final byte[] mTimeBytes = fileNode.getXAttrs().get(ZalnetiaXAttrs.IMMUTABILITY_LAST_MODIFIED.getKey());
        if (mTimeBytes == null) {
            return fileNode.getModifiedTime();
        } else try {
            final long mTime = Long.parseLong(new String(mTimeBytes, StandardCharsets.UTF_8));
            return TimeUtils.instantFromEpoch(mTime);
        } catch (Exception ignored) {
            return fileNode.getModifiedTime();
        }
    }

    /**
     * Millisecond form of getLastModifiedInstant, with the same fallback rules.
     */
    private long getLastModifiedMillis(FileNode fileNode) {
        final byte[] mTimeBytes = fileNode.getXAttrs().get(ZalnetiaXAttrs.IMMUTABILITY_LAST_MODIFIED.getKey());
        if (mTimeBytes == null) {
            return fileNode.getModifiedTimeMillis();
        } else try {
            return Long.parseLong(new String(mTimeBytes, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return fileNode.getModifiedTimeMillis();
        }
    }

    /**
     * Checks whether the policy configuration currently retains the file.
     */
    private boolean isRetainedByPolicy(FileNode fileNode, ImmutabilityPolicyConfiguration immutabilityPolicyConfiguration) {
        final var mTime = CommonUtils.max(getLastModifiedInstant(fileNode), fileNode.getChangeTime());
        final var diffTime = Duration.between(mTime, Instant.now());

        final var duration = immutabilityPolicyConfiguration.getImmutabilityAfterSeconds();
        final var durationSpan = immutabilityPolicyConfiguration.getImmutabilityDurationSeconds();


        // An after-value of -1 together with a span of 0 means no policy retention at all.
        if (duration == -1 && durationSpan == 0) return false;

        // -1 means retention starts at once. Otherwise, with toDuration() of 1h and a last change
        // 30 minutes ago, 30m < 1h and the file is not yet retained.
        final var durationElapsed = duration == -1 || diffTime.compareTo((immutabilityPolicyConfiguration.toDuration())) >= 0;
        if (!durationElapsed) return false;


        // The window ends toDurationSpan() after it starts, and a span of 0 never ends. With
        // toDuration 1h, span 2h and a change 2h ago, the window started 1h ago and 1h < 2h, so it
        // is retained. With a change 4h ago it started 3h ago, 3h >= 2h, so it is released.
        final var diffDurationTime = Duration.between(mTime.plus(immutabilityPolicyConfiguration.toDuration()), Instant.now());
        final var durationSpanElapsed = durationSpan != 0 && diffDurationTime.compareTo((immutabilityPolicyConfiguration.toDurationSpan())) >= 0;
        return !durationSpanElapsed;
    }

    /**
     * Returns null when volume immutability is off or the node is a directory. Action immutability
     * produces a lock built from it rather than the version's stored lock.
     */
    public ObjectLockConfiguration getRetentionConfig(FileNode fileNode, FileVersion fileVersion) {
        final var vol = volumes.getVolumeByMetadata(fileNode);
        if (!vol.getImmutabilityConf().isEnabled()) return null;

        if (fileNode.isDirectory()) return null;

        if (getImmutabilityReason(fileNode) == ImmutabilityReason.ACTION) {
            final var info = getImmutabilityInfo(fileNode);
            final var config = new ObjectLockConfiguration();

            final var expirationDate = info.getExpirationMillis();
            // An action with no expiry becomes a legal hold; one with an expiry becomes COMPLIANCE
            // retention until that time.
            if (expirationDate == null) {
                config.withLegalHold();
            } else {
                config.withRetention(S3RetentionMode.COMPLIANCE, expirationDate);
            }

            return config;
        }

        if (fileVersion.getObjectLockConfiguration() != null) return fileVersion.getObjectLockConfiguration();

        // An empty configuration means no lock, as opposed to null for "not applicable".
        return new ObjectLockConfiguration();
    }

    /**
     * Source priority is the node attribute, then the recursive entry, then the volume
     * configuration. Stored values are completed with withDefaults from the configuration in force
     * at the node's last change. The result is null when no source applies and the configuration
     * is disabled.
     */
    private ImmutabilityProperties getImmutabilityInfo(FileNode fileNode) {
        final var volume = volumes.getVolumeByMetadata(fileNode);
        final var mTime = CommonUtils.max(fileNode.getChangeTimeMillis(), getLastModifiedMillis(fileNode));
        final var defaultConf = volume.getImmutabilityConf().configurationAt(mTime);

        final var xattrs = fileNode.getXAttrs();
        if (xattrs.containsKey(ZalnetiaXAttrs.IMMUTABILITY_INFO.getKey())) {
            var bytes = xattrs.get(ZalnetiaXAttrs.IMMUTABILITY_INFO.getKey());
            if (bytes != null) {
                final var immutabilityInfo = ImmutabilityProperties.deserialize(bytes);
                if (immutabilityInfo != null) {
                    return immutabilityInfo.withDefaults(defaultConf);
                } else if (defaultConf.isEnabled()) return ImmutabilityProperties.fromClientModel(defaultConf);
            } else if (defaultConf.isEnabled()) return ImmutabilityProperties.fromClientModel(defaultConf);
            // A present key gives null here when the configuration is disabled; the recursive
            // entry is not consulted.
            return null;
        }

        try {
            final var immutabilityPermissionEntry = directoryService.getRecursiveImmutability(volumes.getVolumeByMetadata(fileNode), fileNode.getPath());
            if (immutabilityPermissionEntry != null) {
                return immutabilityPermissionEntry.withDefaults(defaultConf);
            }
        } catch (InternalErrorException ignored) {
        }

        if (defaultConf.isEnabled()) return ImmutabilityProperties.fromClientModel(defaultConf);

        return null;
    }

    /**
     * Collects file versions whose lock is active; in strict mode governance holds are left out. A
     * directory always gives an empty list.
     */
    private static List<FileVersion> findRetainedVersions(FileNode fileNode, boolean flagStrict) {
        List<FileVersion> fileVersions = new ArrayList<>();

        if (fileNode.isFile()) {
            fileNode.getVersionHistory().getVersions().forEach(f -> {
                var retention = f.getObjectLockConfiguration();
                if (retention != null && retention.isRetentionActive()) {
                    if (flagStrict) {
                        if (!retention.isGovernanceHold()) {
                            fileVersions.add(f);
                        }
                    } else {
                        fileVersions.add(f);
                    }
                }
            });
        }

        return fileVersions;
    }

    /**
     * The latest expiration date across all versions' locks, or null for directories and for files
     * with no dated lock.
     */
    private static Instant getLatestRetainUntil(FileNode fileNode) {
        if (fileNode.isDirectory()) return null;

        return fileNode.getVersionHistory().getVersions().stream()
            .map(FileVersion::getObjectLockConfiguration)
            .filter(Objects::nonNull)
            .map(ObjectLockConfiguration::getExpirationDate)
            .filter(Objects::nonNull)
            .map(Instant::ofEpochMilli)
            .max(Comparator.naturalOrder())
            .orElse(null);
    }

    /**
     * Null when there is no policy or a negative after-value. With a positive span it is also null
     * once the governance window has passed. Otherwise it is last change + after-seconds, e.g. a
     * change at 10:00 with 3600 seconds gives 11:00.
     */
    private Instant getRetainUntil(FileNode fileNode, ImmutabilityPolicyConfiguration immutabilityConfig) {
        if (immutabilityConfig == null) return null;
        if (immutabilityConfig.getImmutabilityAfterSeconds() < 0) return null;

        if (immutabilityConfig.getImmutabilityDurationSeconds() > 0) {
            if (getGovernanceUntil(fileNode, immutabilityConfig) == null) return null;
        }

        return CommonUtils.max(getLastModifiedInstant(fileNode), fileNode.getChangeTime()).plus(immutabilityConfig.getImmutabilityAfterSeconds(), ChronoUnit.SECONDS);
    }

    /**
     * The end of the governance window is last change + after-seconds + duration-seconds; for
     * example 10:00 + 3600 + 7200 gives 13:00. It becomes null once the current time is past that
     * point, or when the duration is not positive.
     */
    private Instant getGovernanceUntil(FileNode fileNode, ImmutabilityPolicyConfiguration immutabilityConfig) {
        if (immutabilityConfig == null) return null;
        if (immutabilityConfig.getImmutabilityDurationSeconds() <= 0) return null;

        final var immutabilityDate = CommonUtils.max(getLastModifiedInstant(fileNode), fileNode.getChangeTime())
            .plus(immutabilityConfig.getImmutabilityAfterSeconds(), ChronoUnit.SECONDS)
            .plus(immutabilityConfig.getImmutabilityDurationSeconds(), ChronoUnit.SECONDS);

        return Instant.now().isAfter(immutabilityDate)
            ? null
            : immutabilityDate;
    }

    /**
     * Converts the resolved reason into the API view. For action immutability it tells apart three
     * cases: the node's own attribute, a recursive entry owned at this path, and an entry
     * inherited from an ancestor; the inherited case also reports that ancestor's root.
     */
    public FeObjectImmutability getImmutabilityState(FileNode fileNode) {
        final var reason = getImmutabilityReason(fileNode);

        return switch (reason) {
            case NOT_IMMUTABLE -> {
                final var volume = volumes.getVolumeByMetadata(fileNode);
                final var mTime = CommonUtils.max(fileNode.getChangeTimeMillis(), getLastModifiedMillis(fileNode));
                final var immutabilityConf = volume.getImmutabilityConf().configurationAt(mTime);

                // A node that is not yet immutable still reports its future retain-until and
                // governance-until times when a policy exists.
                yield immutabilityConf.getPolicyConfiguration() != null
                    ? FeObjectImmutability.notImmutableFrom(
                    getRetainUntil(fileNode, immutabilityConf.getPolicyConfiguration()),
                    getGovernanceUntil(fileNode, immutabilityConf.getPolicyConfiguration())
                )
                    : FeObjectImmutability.notImmutable();
            }
            case ACTION -> {
                final var info = getImmutabilityInfo(fileNode);
                if (fileNode.getXAttrs().containsKey(ZalnetiaXAttrs.IMMUTABILITY_INFO.getKey())) {
                    yield FeObjectImmutability.immutableByAction(
                        info.isEmpty(),
                        toApiInfo(fileNode, info),
                        info.getExpirationDate()
                    );
                }
                if (directoryService.isRecursiveImmutabilityOwner(volumes.getVolumeByMetadata(fileNode), fileNode.getPath())) {
                    yield FeObjectImmutability.immutableByActionRecursiveOwner(
                        info.isEmpty(),
                        toApiInfoEntry(info.getFolderPermissions()),
                        toApiInfoEntry(info.getFilePermissions()),
                        info.getExpirationDate()
                    );
                }
                if (directoryService.inheritsRecursiveImmutability(volumes.getVolumeByMetadata(fileNode), fileNode.getPath())) {
                    yield fileNode.isFile()
                        ? FeObjectImmutability.immutableByActionRecursiveInherited(
                        info.isEmpty(),
                        toApiInfoEntry(info.getFilePermissions()),
                        info.getExpirationDate(),
                        directoryService.getRecursiveImmutabilityRoot(volumes.getVolumeByMetadata(fileNode), fileNode.getPath())
                    )
                        : FeObjectImmutability.immutableByActionRecursiveInheritedFrom(
                        info.isEmpty(),
                        toApiInfoEntry(info.getFolderPermissions()),
                        toApiInfoEntry(info.getFilePermissions()),
                        info.getExpirationDate(),
                        directoryService.getRecursiveImmutabilityRoot(volumes.getVolumeByMetadata(fileNode), fileNode.getPath())
                    );
                }
                // ACTION was resolved, but none of the three action sources exists at this path.
                throw new IllegalStateException(String.format("Unexpected immutability by action state for %s", fileNode.getPath()));
            }
            case POLICY -> {
                final var info = getImmutabilityInfo(fileNode);

                final var volume = volumes.getVolumeByMetadata(fileNode);
                final var mTime = CommonUtils.max(fileNode.getChangeTimeMillis(), getLastModifiedMillis(fileNode));
                final var immutabilityConf = volume.getImmutabilityConf().configurationAt(mTime);

                yield FeObjectImmutability.immutableByPolicy(
                    toApiInfo(fileNode, info),
                    getRetainUntil(fileNode, immutabilityConf.getPolicyConfiguration()),
                    getGovernanceUntil(fileNode, immutabilityConf.getPolicyConfiguration())
                );
            }

            // S3 locks report the latest expiry across versions instead of policy-based times.
            case S3_LOCK -> FeObjectImmutability.immutableByS3Lock(
                toApiInfo(fileNode, getImmutabilityInfo(fileNode)),
                getLatestRetainUntil(fileNode)
            );
        };
    }

    /**
     * Files report their file permissions and directories their folder permissions.
     */
    private static FeImmutability toApiInfo(FileNode fileNode, ImmutabilityProperties info) {
        return fileNode.isFile() ? toApiInfoEntry(info.getFilePermissions()) : toApiInfoEntry(info.getFolderPermissions());
    }

    private static FeImmutability toApiInfoEntry(ImmutabilityProperties.ImmutabilityPermissions perms) {
        return new FeImmutability(perms.isCanDelete(), perms.isCanRename(), toFeMode(perms.getModifyMode()));
    }

    /**
     * EDIT maps to FULL and IMMUTABLE maps to OFF; APPEND_ONLY keeps its name.
     */
    private static FeImmutabilityModifyMode toFeMode(ModifyMode mode) {
        return switch (mode) {
            case EDIT -> FeImmutabilityModifyMode.FULL;
            case APPEND_ONLY -> FeImmutabilityModifyMode.APPEND_ONLY;
            case IMMUTABLE -> FeImmutabilityModifyMode.OFF;
        };
    }

    /**
     * Callers treat true as "permission missing" and throw.
     */
    private boolean matchesPath(String volumeId, String path, boolean recursive) {
        return context.checkImmutable(volumeId, path, recursive);
    }

    /**
     * True from hasMutableEntry makes the CHECK_RECURSIVE_PERMISSION case throw for a path that
     * owns a recursive entry.
     */
    private boolean matchesRecursivePath(String volumeId, String path) {
        return context.hasMutableEntry(volumeId, path);
    }
}
