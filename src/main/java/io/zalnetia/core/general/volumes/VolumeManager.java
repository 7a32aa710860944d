/*
 * Keeps the client's view of its volumes in step with each session record from the server, and
 * answers lookups against the latest one. updateVolumes is the central path: it swaps in the new
 * SessionInfo, re-registers metadata signers, and reconciles every volume. Reconciling covers S3
 * ports, mount configurations, tracking, permissions, keys and grants. It then prunes on-prem
 * nodes and tears down any volume that dropped out of the session. The per-namespace key maps are
 * filled here and cleared by the same cleanup steps on removal. Most lookups read volumeSet, so
 * they need updateVolumes to have run at least once.
 */
package io.zalnetia.core.general.volumes;

import com.google.api.client.util.Lists;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.configuration.zalnetia.accessibility.ScheduleEvaluator;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeConfiguration;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeConfigurations;
import io.zalnetia.core.dataPlane.s3.S3PortRegistry;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.directoryService.DirectoryService;
import io.zalnetia.core.directoryService.cloudLock.LockType;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.OutdatedVersionNotifier;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.Base64Codec;
import io.zalnetia.AnalyticsManager;
import io.zalnetia.ClientEventHooks;
import io.zalnetia.OperationObserver;
import io.zalnetia.client.model.AirGapInterval;
import io.zalnetia.client.model.CloudConfigInfo;
import io.zalnetia.client.model.OnPremNode;
import io.zalnetia.client.model.ProviderAuth;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.client.model.StorageNode;
import io.zalnetia.client.model.Volume;
import io.zalnetia.client.model.VolumeInterface;
import io.zalnetia.client.model.VolumeNodeType;
import io.zalnetia.client.model.VolumePendingGrantee;
import io.zalnetia.DbInitException;
import io.zalnetia.BareException;
import io.zalnetia.MarkerDbException;
import io.zalnetia.NoLockAvailableException;
import io.zalnetia.MigrationNamespaceMetadataException;
import io.zalnetia.MigrationUnsupportedVolumeVersionException;
import io.zalnetia.MountException2;
import io.zalnetia.MountFailedException;
import io.zalnetia.AccessibilityException;
import io.zalnetia.UserFacingException;
import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.DataPlane;
import io.zalnetia.FileEventNotifier;
import io.zalnetia.UsageTracker;
import io.zalnetia.VolumeFactory;
import io.zalnetia.AesEncryption;
import io.zalnetia.RsaCrypto;
import io.zalnetia.OnPremNodes;
import io.zalnetia.S3CloudDriver;
import io.zalnetia.SmbCloudDriver;
import io.zalnetia.StorageEndpointConfig;
import io.zalnetia.S3StorageConfig;
import io.zalnetia.BaseStorageConfig;
import io.zalnetia.objectStorage.client.UploadMode;

import java.io.IOException;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import jnr.posix.util.Platform;

public class VolumeManager {
	private final DirectoryService directoryService;
	private final KeyPair keyPair;

	/**
	 * AES volume keys by namespace id, filled when updateVolumes decrypts a ciphered volume key or
	 * when putSecretKey is called.
	 */
	private final ConcurrentMap<String, SecretKey> secretKeys;
	/**
	 * Signer public keys per namespace id, rebuilt by registerSigners on each update and read by
	 * verifySigners and getSigners.
	 */
	private final ConcurrentMap<String, Map<String, PublicKey>> signerKeys;
	private final ConcurrentMap<String, Map<String, PublicKey>> remoteSigners;
	private final MetadataSignerTracker signerTracker;

	/**
	 * Volatile so that readers on other threads see the session most recently assigned by
	 * updateVolumes; it is null until the first update.
	 */
	private volatile SessionInfo volumeSet;

	private FileEventNotifier volumeListener;
	private UsageTracker stateTracker;
	private AnalyticsManager volumeCleanup;
	private DataPlane mountManager;
	private VolumePermissions volumeObserver;

	/**
	 * Migration public keys per namespace id, set from the volume's node migration key during
	 * updateVolumes.
	 */
	private Map<String, PublicKey> publicKeys;

	public VolumeManager(DirectoryService directoryService) {
		this.directoryService = directoryService;
		// The client key pair is taken once from the core singleton; its private half decrypts
		// ciphered volume keys, and its public half is passed to SignerSet.
		this.keyPair = FileSystemCore.instance.getKeyPair();


		this.secretKeys = new ConcurrentHashMap<>();
		this.signerKeys = new ConcurrentHashMap<>();
		this.remoteSigners = new ConcurrentHashMap<>();
		this.signerTracker = new MetadataSignerTracker();

		this.publicKeys = new ConcurrentHashMap<>();
	}

	/**
	 * The listener, state tracker and cleanup setters reject null at once, since removal paths
	 * dereference these objects without checks.
	 */
	public void setVolumeListener(FileEventNotifier volumeListener) {
		this.volumeListener = Objects.requireNonNull(volumeListener);
	}

	public void setStateTracker(UsageTracker stateTracker) {
		this.stateTracker = Objects.requireNonNull(stateTracker);
	}

	public void setVolumeCleanup(AnalyticsManager volumeCleanup) {
		this.volumeCleanup = Objects.requireNonNull(volumeCleanup);
	}

	/**
	 * Not null-checked, yet updateVolumes calls this object unconditionally (startInterfaces,
	 * onMountStateChanged), so it must be set before the first update.
	 */
	public void setMountManager(DataPlane mountManager) {
		this.mountManager = mountManager;
	}

	public void setVolumeObserver(VolumePermissions volumeObserver) {
		this.volumeObserver = volumeObserver;
	}

	/**
	 * Dereferences volumeSet, so this and the other lookups on it fail until updateVolumes has
	 * stored a session.
	 */
	public String getNodeId() {
		return volumeSet.getUser().getId();
	}

	public List<Volume> getVolumes() {
		return volumeSet.getVolumes();
	}

	/**
	 * Matches names exactly with equals; returns null when no volume matches, and any one of them
	 * if several share the name.
	 */
	public Volume getVolumeByName(String name) {
		return volumeSet.getVolumes().stream()
				.filter(e -> e.getName().equals(name))
				.findAny().orElse(null);
	}

	public Volume getVolumeById(String id) {
		return volumeSet.getVolumes().stream()
				.filter(e -> e.getVolumeId().equals(id))
				.findAny().orElse(null);
	}

	/**
	 * The key here is the namespace id, which is what every map in this class is keyed by.
	 */
	public Volume getVolumeByKey(String key) {
		return volumeSet.getVolumes().stream()
				.filter(e -> e.getNamespaceId().equals(key))
				.findAny().orElse(null);
	}

	public Volume getVolumeByMetadata(FileNode metadata) {
		return getVolumeByKey(metadata.getNamespace().getNamespaceId());
	}

	/**
	 * The order of steps matters: signers are registered only after the new session is stored,
	 * because registerSigners reads the user id from volumeSet. S3 ports are allocated before
	 * startInterfaces runs. Removed volumes are found by comparing the namespace ids captured
	 * beforehand against the new session. The migration exceptions escape only when
	 * raiseVersionExceptions is true; otherwise that volume is skipped and the loop goes on.
	 */
	public void updateVolumes(SessionInfo volumeSet, OperationObserver observer, String mountedVolume, boolean raiseVersionExceptions) throws DbInitException, BareException, MigrationNamespaceMetadataException, MigrationUnsupportedVolumeVersionException {
		boolean notifyChange = false;
		boolean changeMount = false;
		final boolean refreshMounts = false;

		List<String> deletedVolumes;
		// Snapshot of the previous session's namespace ids; ids still present after the swap are
		// filtered out later by getVolumeByKey, leaving only the removed ones.
		if (this.volumeSet != null && !this.volumeSet.getVolumes().isEmpty()) {
			deletedVolumes = this.volumeSet.getVolumes().stream().map(Volume::getNamespaceId).toList();
		} else {
			deletedVolumes = List.of();
		}

		this.volumeSet = volumeSet;
		{
			for (Volume volume : this.volumeSet.getVolumes()) {
				registerSigners(volume);
			}

			// The request time is given to the tracker before the needsSync checks, so those
			// checks judge each namespace against this session's request.
			signerTracker.setRequestedAtNanos(volumeSet.getRequestedAtNanos());
			for (Volume volume : this.volumeSet.getVolumes()) {
				if (signerTracker.needsSync(volume.getNamespaceId())) {
					directoryService.resetSigners(volume.getNamespaceId());
				}
			}
		}

		VolumeConfigurations volumeConfigurations = FileSystemCore.instance.getVolumeConfigurations();

		changeMount = false;
		final S3PortRegistry portRegistry = FileSystemCore.instance.getS3PortRegistry();
		// Each volume is reconciled in turn: ports, mount configuration, tracking, migration key,
		// volume key, and then either the grant path or the update path.
		for (Volume volume : this.volumeSet.getVolumes()) {
			// A volume is skipped entirely when any of its on-prem nodes has a provider id that
			// OnPremNodes.isMissing reports.
			if (hasReachableOnPremNode(volume)) {
				continue;
			}
			// S3 SUPPORT NEW VOLUME
            boolean s3Available = volume.getInterfaces().contains(VolumeInterface.S3.toString());
            boolean fsAvailable = volume.getInterfaces().contains(VolumeInterface.FILE_SYSTEM.toString());
            // Read before any allocation below, so it reflects whether the volume had a port when
            // this session arrived.
            boolean s3Enabled = portRegistry.getVolumeNames().contains(volume.getName());
            if (!s3Enabled && s3Available) {
                boolean useSsl = FileSystemCore.settings.isS3SslEnabled();
                portRegistry.allocatePort(volume.getName(), useSsl);
                notifyChange = true;
            }

			// MOUNT SUPPORT NEW VOLUME
            VolumeConfiguration config = volumeConfigurations.getVolume(volume.getVolumeId()).orElse(null);
            // A volume without a stored configuration gets one built from the interfaces it lists,
            // and changeMount forces a volumes-changed notice at the end.
            if (config == null) {
                changeMount = true;
                config = VolumeConfiguration.create(
                        volume.getName(),
                        true, true,
                        null, false,
                        null, fsAvailable, s3Available, false, !fsAvailable);
                volumeConfigurations.putVolume(volume.getVolumeId(), config);

                // Mount failures are only logged, so one volume that fails to mount does not stop
                // the rest of the update.
                if (FileSystemCore.instance.isAutoMountEnabled()) {
                    try {
                        mountManager.startFileSystem();

                        if (Platform.IS_WINDOWS) {
							String driveName = mountManager.mountDrive(volume.getName(), null);
							config.setDriveName(driveName);
						}
					} catch (UserError e) {
						Loggers.systemLogger.error("Cannot mount file system", e);
					}
                }
            } else {
                // The file system counts as removed only when the configuration had it enabled and
                // the volume no longer lists that interface.
                boolean fsRemoved = !fsAvailable && config.isFileSystemEnabled();
                changeMount |= (!s3Available && config.isS3Enabled()) || fsRemoved;
                if (fsRemoved) {
                    if (Platform.IS_WINDOWS && config.isAsDrive()) {
                        // If the volume has been removed and it was a drive, then release the drive.
                        mountManager.unmountDrive(volume.getName());
                    } else if (Platform.IS_LINUX && config.isAsMountPoint()) {
                        // If the volume has been removed and it was a mount point, then release the mount point.
                        mountManager.unmountFolder(volume.getName());
                    }
                }

                // Flags can only be switched off here, never on: each stays true only if it was
                // already enabled and the interface is still listed.
                config.setFileSystemEnabled(config.isFileSystemEnabled() && fsAvailable);
                config.setS3Enabled(config.isS3Enabled() && s3Available);
            }

            // Releases the port when the volume had one at the start but no longer lists S3, for
            // example after S3 is dropped from its interfaces.
            if (s3Enabled && !s3Available) {
                portRegistry.releasePort(volume.getName());
                notifyChange = true;
            }

			if (null != observer) {
				observer.onEvent(volume.getName(), volume.getVolumeId());
			}

            Loggers.userLogger.info("Volume '{}' is {}", volume.getName(), volume.getIsMounted() ? "mounted" : "not mounted");
            Loggers.systemLogger.info("Volume '{}' is {}", volume.getName(), volume.getIsMounted() ? "mounted" : "not mounted");
			// Only mounted volumes are handed to the tracker and permissions here; unmounted ones
			// with pending grantees are added in the grant branch below.
			if (volume.getIsMounted()) {
				this.stateTracker.update(volume);
				volumeObserver.addPermissions(volume);
			}

			// The stored key is replaced when the volume carries a node migration; otherwise the
			// current entry, or its absence, is kept.
			publicKeys.compute(volume.getNamespaceId(), (aVolumeId, co) -> {
				if (null != volume.getNodeMigration()) {
					return RsaCrypto.parsePublicKey(volume.getNodeMigration().getMigrationKey());
				} else {
					return co;
				}
			});

			// SETUP VOLUME KEY
			if (volume.getPendingGrantees() != null && volume.getCipheredVolumeKey() != null) {
				// The key is RSA-OAEP SHA-256 decrypted with the client's private key from Base64
				// text and wrapped as AES. Any failure is logged and no key is stored, so
				// getSecretKey then returns null for this namespace.
				SecretKey volumeKey;
				try {
					volumeKey = AesEncryption.aesKeyFromRawBytes(
                            RsaCrypto.decryptOaepSha256(
                                    keyPair.getPrivate(),
                                    Base64Codec.decodeBase64(volume.getCipheredVolumeKey())));
					putSecretKey(volume.getNamespaceId(), volumeKey);
				} catch (InvalidKeyException | IOException e) {
					Loggers.systemLogger.error("Error", e);
				}
			}


            // An unmounted volume with pending grantees is registered and mounted here. Its grants
            // are applied, and the affected users are reported, or an empty list when the grant
            // fails.
            if (!volume.getIsMounted() && volume.hasPendingGrantees()) {
                List<String> users = volume.getPendingGrantees().stream()
                        .map(VolumePendingGrantee::getUserId)
                        .collect(Collectors.toList());

                try {
                    this.stateTracker.update(volume);
                    volumeObserver.addPermissions(volume);

                    // registerVolume comes before setIsMounted, so a lock failure leaves the
                    // volume unmounted in the session data.
                    directoryService.registerVolume(volume);
                    volume.setIsMounted(true);

                    if (addGrantees(volume)) {
                        ClientEventHooks.getInstance().onSharesAffected(users, volume.getVolumeId());
                    } else {
						ClientEventHooks.getInstance().onSharesAffected(new ArrayList<>(), volume.getVolumeId());
					}
					// The metadata lock is released after the grant step, which takes it through
					// addGrantees.
					directoryService.releaseLock(volume.getNamespaceId(), LockType.METADATA);
                } catch (NoLockAvailableException e) {
                    // Without a lock, the tracking, permissions and configuration added above are
                    // undone, so the volume is treated as absent until a later session.
                    e.printStackTrace();

                    this.stateTracker.remove(volume.getNamespaceId());
                    volumeObserver.removePermissions(volume.getNamespaceId());
                    volumeConfigurations.removeVolume(volume.getVolumeId());

                    changeMount = true;
					ClientEventHooks.getInstance().onSessionStart();
                } catch (MarkerDbException e) {
                    // A marker database failure still counts as mounted, and grants are applied as
                    // on the normal path before the session restart hook fires.
                    volume.setIsMounted(true);
                    if (addGrantees(volume)) {
                        ClientEventHooks.getInstance().onSharesAffected(users, volume.getVolumeId());
                    } else {
						ClientEventHooks.getInstance().onSharesAffected(new ArrayList<>(), volume.getVolumeId());
					}
					ClientEventHooks.getInstance().onSessionStart();
                }

            } else {
                try {
					// mountedVolume must be non-null whenever this branch is reached, because
					// equals is called on it. A false result from updateVolume fires the
					// session-start hook, and grants are applied only after a successful update.
					if(!directoryService.updateVolume(volume, null, mountedVolume.equals(volume.getNamespaceId()))) {
						ClientEventHooks.getInstance().onSessionStart();
					} else {
						if(volume.getIsMounted() && volume.hasPendingGrantees()) {
							List<String> users = volume.getPendingGrantees().stream()
									.map(VolumePendingGrantee::getUserId)
									.collect(Collectors.toList());
							if (addGrantees(volume)) {
								ClientEventHooks.getInstance().onSharesAffected(users, volume.getVolumeId());
							}
						}
					}
				} catch (OutdatedMetadataError e) {
					// Outdated metadata marks only this namespace and sends a notice; the loop
					// moves on to the next volume.
					OutdatedVersionNotifier.sendNotification(e.getValue());
					directoryService.markOutdated(volume.getNamespaceId());
				} catch (MigrationNamespaceMetadataException | MigrationUnsupportedVolumeVersionException e) {
					if (raiseVersionExceptions) {
						throw e;
					}
				}
            }
        }
		// The interfaces start once the new volumes have their S3 ports.
		mountManager.startInterfaces();
		// Reports the mount state after the interfaces start, together with whether the file
		// system is running.
		ClientEventHooks.getInstance().onMountStateChanged(true, mountManager.isFileSystemRunning());

		// ON PREM
		synchronized (FileSystemCore.instance.getOnPremNodes()) {
			// Runs under the shared on-prem node registry's lock. Registry entries whose key
			// matches no provider id of the session's on-prem nodes are removed, and mounts are
			// refreshed only when something was removed.
			List<OnPremNode> onPremNodes = getOnPremNodes();
			if (FileSystemCore.instance.getOnPremNodes().removeNodesByKey(u -> {
				boolean result = onPremNodes.stream().anyMatch(onp -> onp.getProviderId().equals(u));
						if (!result) {
							System.err.println("Removing on-prem node " + u);
						}
						return !result;
					})) {
				FileSystemCore.instance.refreshMounts();
			}
		}


		// REMOVE MISSING VOLUMES
		final List<String> s3VolumeNames = this.volumeSet.getVolumes().stream().map(Volume::getName).toList();
		// Releases ports held for names that no longer appear in the session at all, for example
		// after a volume was renamed or deleted.
		for (String fsVolumeName : portRegistry.getVolumeNames()) {
			if (!s3VolumeNames.contains(fsVolumeName)) {
                portRegistry.releasePort(fsVolumeName);
                notifyChange = true;
			}
		}

		// REMOVE THE VOLUME
		for (String deleted : deletedVolumes) {
			// Only ids absent from the new session are cleaned up; every other id in the snapshot
			// is left alone.
			if (getVolumeByKey(deleted) == null) {
				// Configurations are keyed by volume id, derived here from the namespace id with
				// uuidFromString.
				String volumeId = CommonUtils.uuidFromString(deleted);
				VolumeConfiguration volumeConfig = volumeConfigurations.getVolume(volumeId).orElse(null);

				// On Windows, entries under the volume's drive letter and under its default mount
				// point are collected and removed before the drive or folder is released.
				if (volumeConfig != null && Platform.IS_WINDOWS) {
					FileSystemCore fsInstance = mountManager.getVolume();


					List<Path> paths = new ArrayList<>();

					if (volumeConfig.isAsDrive() && volumeConfig.getDriveName() != null) {
						paths.addAll(fsInstance.listDriveEntries(volumeConfig.getDriveName()).values());
					}
					if (!volumeConfig.isSkipDefaultMountPoint()) {
						paths.addAll(fsInstance.listDriveEntries(FileSystemCore.instance.getMountRoot().resolve(volumeConfig.getName()).toString()).values());
					}

					if (!paths.isEmpty()) {
						fsInstance.removeEntries(paths);
					}
				}


				// If the volume has been removed and it was a drive, then release the drive.
				if (volumeConfig != null && volumeConfig.isAsDrive()) {
					// Drive and folder unmounts rely only on the stored configuration flags, not
					// on the platform.
					mountManager.unmountDrive(volumeConfig.getName());
				}
				if (volumeConfig != null && volumeConfig.isAsMountPoint()) {
					mountManager.unmountFolder(volumeConfig.getName());
				}

				// Restart S3 if necessary
				if (volumeConfig != null && volumeConfig.isS3Enabled() && FileSystemCore.instance.isS3Supported() && FileSystemCore.instance.isInterfaceAllowed()) {
					// S3 is stopped and started again so the server drops the removed volume;
					// failures are logged and the cleanup continues.
					try {
						mountManager.stopS3();
						mountManager.startS3();
					} catch (UserFacingException e) {
                        Loggers.systemLogger.error("Cannot enable S3 interface", e);
					}
				}
				// The configuration is removed here, and the shared cleanup is done, which mirrors
				// removeVolume together with the signer tracker.
				volumeConfigurations.removeVolume(volumeId);
				changeMount = true;

				directoryService.closeVolume(deleted);
				volumeListener.removeCache(deleted);
				volumeListener.getNodeCache().invalidate(deleted);
				stateTracker.remove(deleted);
				volumeCleanup.removeNamespace(deleted);
				volumeObserver.removePermissions(deleted);

				secretKeys.remove(deleted);
				signerKeys.remove(deleted);
				remoteSigners.remove(deleted);
				signerTracker.removeVolume(deleted);

			}
		}

		// One notice covers both port changes and mount changes, so listeners are told at most
		// once per update.
		if (notifyChange || changeMount) {
			FileSystemCore.instance.notifyVolumesChanged();
		}

		if (refreshMounts) {
			FileSystemCore.instance.refreshMounts();
		}
		// end is called only when the whole update completes; an exception thrown earlier skips
		// it.
		if (null != observer) {
			observer.end();
		}
	}

	/**
	 * Collects every on-prem node from the volumes' node lists and their migration nodes, so the
	 * result can include a node that is used only as a migration target. The HashSet merges
	 * duplicates by the node's equals.
	 */
	public List<OnPremNode> getOnPremNodes() {
		Set<OnPremNode> nodes = new HashSet<>();
		for (Volume vol : volumeSet.getVolumes()) {
			for (StorageNode node : vol.getNodes()) {
				if (node.getType().equals(VolumeNodeType.ON_PREM.toString())) {
					nodes.add((OnPremNode) node);
				}
			}

			if (vol.getNodeMigration() != null) {
				StorageNode node = vol.getNodeMigration().getNode();
				if (node.getType().equals(VolumeNodeType.ON_PREM.toString())) {
					nodes.add((OnPremNode) node);
				}
			}
		}

		return Lists.newArrayList(nodes);
	}

    /**
     * True when at least one on-prem node of the volume has a provider id that
     * OnPremNodes.isMissing reports; cloud nodes are ignored.
     */
    private boolean hasReachableOnPremNode(Volume volume) {
        return volume.getNodes().stream()
                .filter(node -> node.getType().equals(VolumeNodeType.ON_PREM.toString()))
                .anyMatch(node -> OnPremNodes.isMissing(node.getProviderId()));
    }

    /**
     * Grants the pending grantees, by email, access to the namespace. It holds the namespace's
     * write lock throughout and the metadata lock around the grant. It returns false when the
     * namespace is unknown, no grantees are pending, the grant fails, or no lock can be had.
     */
    private boolean addGrantees(Volume volume) {
        DirectoryNamespace namespace = directoryService.getNamespace(volume.getNamespaceId());
        boolean result = false;

        if (null != namespace && volume.hasPendingGrantees()) {
            namespace.lockWrite();
            try {
                directoryService.acquireLock(volume.getNamespaceId(), LockType.METADATA);
                String[] grantees = volume.getPendingGrantees().stream()
                        .map(VolumePendingGrantee::getUserEmail)
                        .toArray(String[]::new);
                result = directoryService.grantAccess(volume.getNamespaceId(), grantees);
                // A failed grant fires the session-start hook; the metadata lock is still released
                // below.
                if(!result) {
					ClientEventHooks.getInstance().onSessionStart();
				}
                System.out.println("ADDING GRANTEE TO VOLUME - LOCK SYNCH");
                directoryService.releaseLock(volume.getNamespaceId(), LockType.METADATA);
            } catch (NoLockAvailableException e) {
                // The metadata lock was never taken here, so only the write lock is released, in
                // finally.
                Loggers.systemLogger.error("NOT ADDING GRANTEE TO VOLUME - NO LOCKS", e);
				ClientEventHooks.getInstance().onSessionStart();
			} finally {
                namespace.unlockWrite();
            }
        }

        return result;
    }

	/**
	 * Returns pending grantee emails, or null, not an empty array, when the key is unknown or the
	 * volume has no pending grantee list.
	 */
	public String[] getGrantees(String key) {
		Volume volume = getVolumeByKey(key);
		if (volume != null && volume.getPendingGrantees() != null) {
			return volume.getPendingGrantees().stream()
					.map(VolumePendingGrantee::getUserEmail)
					.toArray(String[]::new);
		}
		return null;
	}

	/**
	 * Runs the same teardown as a volume dropping out of updateVolumes, without the mount, port or
	 * configuration steps. The session's volume list must be modifiable for the final removeIf.
	 */
	public void removeVolume(String key) {
		directoryService.closeVolume(key);
		volumeListener.removeCache(key);
		volumeListener.getNodeCache().invalidate(key);
		stateTracker.remove(key);
		volumeObserver.removePermissions(key);
		volumeCleanup.removeNamespace(key);

		secretKeys.remove(key);

		signerKeys.remove(key);
		remoteSigners.remove(key);
		signerTracker.removeVolume(key);

		volumeSet.getVolumes().removeIf(item -> item.getNamespaceId().equals(key));
	}

	private void registerSigners(Volume volume) {
		String volumeId = volume.getNamespaceId();
		// Needs volumeSet to be already set, since the local user's id comes from it.
		SignerSet signerSet = SignerSet.create(volume, volumeSet.getUser().getId(), keyPair.getPublic());

		// Signer keys are copied into a concurrent map, so later changes to the SignerSet's map do
		// not affect the stored one.
		signerKeys.put(volumeId, new ConcurrentHashMap<>(signerSet.getSignerKeys()));
		remoteSigners.put(volumeId, signerSet.getRemoteSigners());
	}

	public Map<String, PublicKey> getRemoteSigners(String volumeId) {
		return remoteSigners.getOrDefault(volumeId, Map.of());
	}

	public MetadataSignerTracker getSignerTracker() {
		return signerTracker;
	}

	/**
	 * A namespace with no registered signers is checked against an empty set of node ids rather
	 * than failing.
	 */
	public boolean verifySigners(String volumeId) {
		Map<String, PublicKey> signers = signerKeys.get(volumeId);
		Set<String> nodeIds = signers == null ? Set.of() : Set.copyOf(signers.keySet());
		return signerTracker.hasAllSigners(volumeId, nodeIds);
	}

	public boolean hasVolumes() {
		return volumeSet != null && !volumeSet.getVolumes().isEmpty();
	}

	/**
	 * Builds a storage config for one node. Cloud nodes need a matching provider credential from
	 * the client record, and on-prem nodes need an endpoint known to OnPremNodes. It returns null
	 * for an unknown type or a missing credential or endpoint.
	 */
	private BaseStorageConfig createNode(StorageNode node, int fixedNodeIndex) {
		VolumeNodeType type = VolumeNodeType.fromValue(node.getType());
		if (type == null) {
			return null;
		}

		if (type != VolumeNodeType.ON_PREM) {
			ProviderAuth auth = volumeSet.getClient().getProvidersAuth().stream().filter(p-> p.getProviderId().equals(node.getProviderId())).findAny().orElse(null);
			if (auth == null) {
				return null;
			}
			return VolumeFactory.createVolume((CloudConfigInfo)node, auth.getCredentials(), fixedNodeIndex);
		}

		StorageEndpointConfig endpoint = OnPremNodes.getNode(node.getProviderId());
		if (endpoint == null) {
			return null;
		}

		// The endpoint type is compared without case, so "S3" and "s3" both pick the S3 driver,
		// and any other type falls back to the SMB driver.
		String driverId = endpoint.getType().equalsIgnoreCase("s3") ? S3CloudDriver.driverId : SmbCloudDriver.driverId;
		return new S3StorageConfig(node.getProviderId(), node.getBucketId(), node.getMetadataBucketId(), driverId, fixedNodeIndex, node.getFixedNodeIndex(), node.getRegion(), endpoint, OnPremNodes.getNodeStore(), type.isCustomNode());
	}


    /**
     * Each slot is filled at the node's list position, which is also passed as its index. For
     * nodes A, B, C the results go to 0, 1, 2, and a slot stays null when createNode returns null.
     */
    public BaseStorageConfig[] getNodes(String key) {
		if (volumeSet == null) {
			return null;
		}
		Volume volume = getVolumeByKey(key);
		if (volume != null && null != volume.getNodes()) {
			int i = 0;
			BaseStorageConfig[] result = new BaseStorageConfig[volume.getNodes().size()];
			for (StorageNode node : volume.getNodes()) {
				result[i] = createNode(node, i);
				i++;
			}
			return result;
		}

		return null;
	}

	/**
	 * Returns a config only for a volume with a node migration, using the migration's own index
	 * instead of a list position.
	 */
	public BaseStorageConfig getCacheNode(String key) {
		if (volumeSet == null) {
			return null;
		}
		Volume volume = getVolumeByKey(key);
		if (volume != null && null != volume.getNodes() && null != volume.getNodeMigration()) {
			StorageNode node = volume.getNodeMigration().getNode();
			int index = volume.getNodeMigration().getIndex();
			return createNode(node, index);
		}

		return null;
	}

	/**
	 * Null when there is no session yet or the key matches no volume.
	 */
	public UploadMode getUploadMode(String key) {
		if (volumeSet == null) {
			return null;
		}
		Volume volume = getVolumeByKey(key);
		if (volume == null) {
			return null;
		}
		return UploadMode.ofVolumeUploadMode(volume.getDefaultUploadMode());
	}

	public KeyPair getKeyPair() {
		return keyPair;
	}

	public SecretKey getSecretKey(String key) {
		return secretKeys.get(key);
	}

	public void putSecretKey(String key, SecretKey secretKey) {
		secretKeys.put(key, secretKey);
	}

	public Map<String, PublicKey> getSigners(String key) {
		return signerKeys.get(key);
	}

	public PublicKey getPublicKey(String volumeId) {
		return publicKeys.get(volumeId);
	}

	/**
	 * Takes the largest ttfb among the volume's nodes; with ttfb values 2 and 5 the result is 5,
	 * and a volume with no nodes gives 0.
	 */
	public static int getMaxReplication(Volume volume) {
		return volume.getNodes().stream().mapToInt(StorageNode::getTtfb).max().orElse(0);
	}

	/**
	 * An unknown key gives 0, the same as a volume without nodes.
	 */
	public int getReplicationFactor(String key) {
		Volume volume = getVolumeByKey(key);
		if (volume != null) {
			return getMaxReplication(volume);
		}

		return 0;
	}

	/**
	 * Null before the first session or for an unknown key; otherwise the volume's block-cloud
	 * index.
	 */
	public Integer getVolumeVersion(String key) {
		if (volumeSet == null) {
			return null;
		}
		Volume volume = getVolumeByKey(key);
		if (volume == null) {
			return null;
		}

		return volume.getBlockCloudWithIndex();
	}

	/**
	 * Goes over every stored configuration that is air-gapped. Accessibility changes only when the
	 * enabled flag equals the schedule result, and it is set to the opposite of that result. With
	 * enabled true and scheduled true, it is updated to false.
	 */
	public void syncAirGapAccessibility() {
		for (Map.Entry<String, VolumeConfiguration> entry : FileSystemCore.instance.getVolumeConfigurations().getVolumeEntries()) {
			VolumeConfiguration accessibility = entry.getValue();
			if (accessibility.isAirGapped()) {
				Map<String, List<AirGapInterval>> airGapSchedule = accessibility.getAirGapSchedule();
				boolean wasMounted = accessibility.isEnabled();
				Boolean isScheduleZeroOrAccessible = ScheduleEvaluator.isScheduledNow(airGapSchedule);
				if (wasMounted == isScheduleZeroOrAccessible) {
					try {
						// A failed change is logged, and the info line below is written either
						// way.
						mountManager.updateAccessibility(entry.getKey(), !isScheduleZeroOrAccessible, accessibility.isAsDrive(), accessibility.isAsMountPoint(), accessibility.isFileSystemEnabled(), accessibility.isS3Enabled(), accessibility.isSkipDefaultMountPoint(), airGapSchedule, accessibility.getAccessibilityType());
					} catch (UserError e) {
                        Loggers.systemLogger.error("Cannot change volume accessibility of '{}'", entry.getKey(), e);
					}
                    Loggers.systemLogger.info("AIR GAP: changing accessibility of {} to {}.", entry.getKey(), !isScheduleZeroOrAccessible);
				}
			}
		}
	}

	/**
	 * No configuration gives false, and a disabled one gives true. An enabled, air-gapped volume
	 * is accessible when the schedule result for now is true or null. An enabled volume that is
	 * not air-gapped uses FALSE, so the result is false.
	 */
	public boolean isAccessibleAt(String name, ZonedDateTime now) {
		VolumeConfiguration accessibility = FileSystemCore.instance.getVolumeConfigurations().getVolume(name).orElse(null);
		if (accessibility == null) {
			return false;
		} else if (!accessibility.isEnabled()) {
			return true;
		} else {
			Boolean airGap = accessibility.isAirGapped() ? ScheduleEvaluator.isScheduledAt(now, accessibility.getAirGapSchedule()) : Boolean.FALSE;
			return airGap == null || Boolean.TRUE.equals(airGap);
		}

	}

	/**
	 * A configuration that is not enabled is reported as air-gapped regardless of its air-gap
	 * flag.
	 */
	public boolean isAirGapped(String name) {
		VolumeConfiguration accessibility = FileSystemCore.instance.getVolumeConfigurations().getVolume(name).orElse(null);
		if (accessibility == null) {
			return false;
		} else if (!accessibility.isEnabled()) {
			return true;
		} else {
			return accessibility.isAirGapped();
		}
	}
}
