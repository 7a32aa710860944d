/*
 * Applies front-end patches for the mounted file-system interface and the S3 interface to
 * ZalnetiaApp.defaultSettings, and starts, stops or restarts the session's volumes so they run
 * under the new values. applyMountSettings and applyS3InterfaceSettings are the entry points; each
 * handles its patch fields in a fixed order and skips any field that is null. The private helpers
 * each validate one part (allow-other, per-volume ports, S3 scope, certificates) and throw
 * ApiError on bad input. Steps already applied stay applied when a later step of the same patch
 * throws, apart from the mount-point restore and switching the S3 interface back off.
 */
package io.zalnetia;

import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.interfaceSettings.BucketSettings;
import io.zalnetia.common.model.interfaceSettings.EndpointSettings;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceConfigPatch;
import io.zalnetia.common.model.interfaceSettings.FeInterfacePortPatch;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceSettingsPatch;
import io.zalnetia.common.model.interfaceSettings.FeS3ScopeType;
import io.zalnetia.common.model.interfaceSettings.InterfaceSettingsBase;
import io.zalnetia.common.model.interfaceSettings.SslSettings;
import io.zalnetia.common.model.volume.VolumeMigration;
import io.zalnetia.common.model.volume.VolumeShare;
import io.zalnetia.common.userErrors.UserErrorWithMessage;
import io.zalnetia.common.util.PemUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jnr.posix.util.Platform;

/**
 * Applies partial interface settings to the shared ZalnetiaApp.defaultSettings. A null field in a
 * patch leaves that setting unchanged, and every failure leaves as an ApiError carrying an HTTP
 * status.
 */
public class InterfaceSettingsApplier {
    /**
     * Callers must pass a non-null value, since the if unboxes it; applyMountSettings checks for
     * null first. Enabling is refused with 400 while MountUtils reports that user_allow_other is
     * not enabled, so the setting is never stored as true in that state.
     */
    private static void setAllowOther(Boolean isAllowOtherEnabled) {
        var settings = ZalnetiaApp.defaultSettings;

        if (isAllowOtherEnabled) {
            // For Linux
            if (!MountUtils.isAllowOtherEnabled()) {
                throw ApiError.newSimpleException(400,
                        "Please, first uncomment 'user_allow_other' in %s.\n" +
                                "Otherwise the mount-point won't be available for other users.",
                        MountUtils.FUSE_CONF_PATH);
            }

            settings.setLinuxAllowOther(true);
        } else {
            // For Linux
            settings.setLinuxAllowOther(false);
        }
    }

    /**
     * Handles the enabled flag, then the mount point, then allow-other users; a throw in a later
     * part keeps the changes already made by the earlier ones.
     */
    public static void applyMountSettings(ZalnetiaSession session, FeInterfaceSettingsPatch interfaceSettings) {
        ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;
        if (interfaceSettings.getEnabled() != null) {

            try {
                Boolean isEnabled = interfaceSettings.getEnabled();
                if (isEnabled) {
                    session.startVolumes();
                } else {
                    session.stopVolumes();
                }
                // The flag is saved only after startVolumes or stopVolumes returns, so a
                // MountFailedException leaves the stored value as it was and returns 500.
                settings.setFileSystemInterfaceEnabled(isEnabled);
            } catch (MountFailedException e) {
                Loggers.systemLogger.error("Cannot mount file system", e);
                throw ApiError.newSimpleException(500, e.getFormattedMessage());
            }
        }

        if (interfaceSettings.getMountPointPath() != null) {
            File mountPointFile = new File(interfaceSettings.getMountPointPath());

            // The checks run in order: the path must exist, must not be a regular file, and must
            // be absolute; e.g. a relative path that exists passes the first two and is rejected
            // only by the third.
            if (!mountPointFile.exists()) {
                throw ApiError.newSimpleException(400, "The mount point location does not exist '%s'", mountPointFile);
            }

            if (mountPointFile.exists() && mountPointFile.isFile()) {
                throw ApiError.newSimpleException(400, "The mount point cannot be a file '%s'", mountPointFile);
            }

            if (!mountPointFile.isAbsolute()) {
                throw ApiError.newSimpleException(400, "Mount point path must be absolute");
            }

            String oldLocation = settings.getMountPoint().toString();
            // The mount folder keeps its name and moves under the requested directory, e.g.
            // current /home/u/Zalnetia with request /mnt gives /mnt/Zalnetia. This value is used only to
            // describe and remap SMB shares.
            String newLocation = mountPointFile.toPath().resolve(settings.getMountPoint().getFileName()).toString();
            // SMB shares are looked up only on Windows; elsewhere the map stays empty and all
            // share handling below is skipped.
            Map<String, String> conflicts = Map.of();
            if (Platform.IS_WINDOWS) {
                // Look up SMB shares under the old mount point
                conflicts = session.getVolumeConfig(oldLocation);
            }
            // Conflicting shares with no smbMoveShares answer stop the request with 409
            // SMB_SHARE_CONFLICT before anything changes, carrying each share and the old and new
            // locations so a follow-up request can set smbMoveShares.
            if (!conflicts.isEmpty() && interfaceSettings.getSmbMoveShares() == null) {
                List<VolumeShare> volumes = conflicts
                        .entrySet()
                        .stream()
                        .map(e -> new VolumeShare(e.getKey(), e.getValue()))
                        .toList();
                VolumeMigration data = new VolumeMigration(
                        volumes,
                        oldLocation,
                        newLocation);
                throw ApiError.newException(409, ErrorCode.SMB_SHARE_CONFLICT,
                        data.toJson().encode(),
                        "SMB shares exist under the old mount point and require resolution.");
            }

            // setMountPoint receives the requested directory below, so the value kept for
            // restoring is the parent of the current mount point, e.g. /home/u for
            // /home/u/Zalnetia.
            Path oldPath = settings.getMountPoint().getParent();
            // Running volumes are stopped before the location changes. On failure the old location is
            // restored and remounted; a second failure is only logged, and the first error is
            // returned as 500.
            try {
                boolean wereRunning = session.areVolumesRunning();
                if (wereRunning) {
                    session.stopVolumes();
                }
                settings.setMountPoint(mountPointFile.toPath());
                if (wereRunning) {
                    session.startVolumes();
                }
            } catch (MountFailedException e) {
                settings.setMountPoint(oldPath);
                try {
                    session.startVolumes();
                } catch (MountFailedException e1) {
                    Loggers.systemLogger.error("Cannot mount file system", e1);
                }
                throw ApiError.newSimpleException(500, e.getFormattedMessage());
            }

            // smbMoveShares cannot be null here when conflicts exist, because that case already
            // threw 409. FALSE hands the share names to setSyncList as they are; TRUE also passes
            // the old and new locations to setSyncListWithPaths.
            if (!conflicts.isEmpty()) {
                var shareNames = new ArrayList<>(conflicts.keySet());
                if (interfaceSettings.getSmbMoveShares() == Boolean.FALSE) {
                    session.setSyncList(shareNames);
                } else if (interfaceSettings.getSmbMoveShares() == Boolean.TRUE) {
                    session.setSyncListWithPaths(shareNames, oldLocation, newLocation);
                }
            }
        }

        // Rejected with 400 on any non-Linux platform, even when the value is false. Running
        // volumes are stopped and started again so they mount with the changed setting.
        if (interfaceSettings.getAllowOtherUsers() != null) {
            if (!Platform.IS_LINUX) {
                throw ApiError.newSimpleException(400, "Only available on Linux platform");
            }
            Boolean mode = interfaceSettings.getAllowOtherUsers();
            setAllowOther(mode);
            if (session.areVolumesRunning()) {
                try {
                    session.stopVolumes();
                    session.startVolumes();
                } catch (MountFailedException e) {
                    Loggers.systemLogger.error("Cannot mount file system", e);
                    throw ApiError.newSimpleException(500, e.getFormattedMessage());
                }
            }
        }
    }

    /**
     * Requires volumeId and port to be present and non-null in the patch JSON. The port is
     * registered with the S3 service under the volume's name, not its id, and a
     * UserErrorWithMessage from that call becomes 400.
     */
    private static void applyVolumePortSettings(ZalnetiaSession session, FeInterfacePortPatch portSettings) {

        ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;

        RequiredParamsValidator.requireParameters(portSettings.toJson(), "volumeId", "port");

        Volume volume = session.getVolumeNode(portSettings.getVolumeId());
        if (volume == null)
            throw ApiError.newSimpleException(400, "Volume id not found '%s'", portSettings.getVolumeId());

        try {
            settings.getS3Service().registerPort(volume.getName(), portSettings.getPort());
        } catch (UserErrorWithMessage e) {
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        }
    }

    /**
     * The casts assume the patch's concrete class matches its scope type. BUCKET stores a single
     * S3 port and turns bucket management off; any other scope applies each per-volume port entry
     * in list order and then turns it on. If one entry fails, the earlier entries stay registered
     * and the bucket-managed flag is not changed.
     */
    private static void applyS3ScopeSettings(ZalnetiaSession session, InterfaceSettingsBase scopeSettings) {

        ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;
        if (scopeSettings.getScopeType() == FeS3ScopeType.BUCKET) {
            BucketSettings bucketSettings = (BucketSettings) scopeSettings;

            RequiredParamsValidator.requireParameters(scopeSettings.toJson(), "port");
            settings.setS3Port(bucketSettings.getPort());
            settings.setS3BucketManaged(false);
        } else {
            EndpointSettings allBucketSettings = (EndpointSettings) scopeSettings;
            RequiredParamsValidator.requireParameters(scopeSettings.toJson(), "ports");
            allBucketSettings.getPorts().forEach(port -> applyVolumePortSettings(session, port));
            settings.setS3BucketManaged(true);
        }
    }

    /**
     * isEnabled is always required; privateKey and certificate are required only when it is true.
     * Both PEM values are normalized before either is saved, so a bad certificate stores nothing.
     * The key is saved before the certificate, and SSL is switched on only after both saves
     * succeed. Full errors go to the log while the client gets a fixed 400 message.
     */
    private static void applyCertificateSettings(SslSettings sslSettings) {
        ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;
        RequiredParamsValidator.requireParameters(sslSettings.toJson(), "isEnabled");
        if (sslSettings.getEnabled()) {
            RequiredParamsValidator.requireParameters(sslSettings.toJson(), "privateKey", "certificate");
            String privateKey;
            try {
                privateKey = PemUtil.normalizePrivateKeyPem(sslSettings.getPrivateKey());
            } catch (Exception e) {
                Loggers.systemLogger.error("Cannot decode private key", e);
                throw ApiError.newSimpleException(400, "Cannot decode private key.\nPlease, check the file format");
            }
            String certificate;
            try {
                certificate = PemUtil.normalizeCertificatePem(sslSettings.getCertificate());
            } catch (Exception e) {
                Loggers.systemLogger.error("Cannot decode certificate", e);
                throw ApiError.newSimpleException(400, "Cannot decode certificate.\nPlease, check the file format");
            }

            try {
                CertificateStore.savePrivateKey(privateKey);
                CertificateStore.savePublicCertificate(certificate);
            } catch (IOException e) {
                Loggers.systemLogger.error("Cannot import certificate and private key", e);
                throw ApiError.newSimpleException(400, "Cannot import certificate and private key");
            }
            settings.setS3SslEnabled(true);
        } else {
            settings.setS3SslEnabled(false);
        }
    }

    /**
     * Fields are applied in the order enabled, domains, scope, ssl, each only when present.
     */
    public static void applyS3InterfaceSettings(ZalnetiaSession session, FeInterfaceConfigPatch interfaceSettings) {
        ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;
        if (interfaceSettings.getEnabled() != null) {
            // Disabling pauses the volumes at once; the restart below is then skipped because the
            // stored flag is now false.
            if (!interfaceSettings.getEnabled()) {
                session.pauseVolumes();
            }
            settings.setS3InterfaceEnabled(interfaceSettings.getEnabled());
        }

        if (interfaceSettings.getDomains() != null) {
            // Domains are stored as one semicolon-joined string, e.g. [a.test, b.test] gives
            // a.test;b.test.
            settings.setS3Domains(String.join(";", interfaceSettings.getDomains()));
        }

        if (interfaceSettings.getScope() != null) {
            applyS3ScopeSettings(session,interfaceSettings.getScope());
        }

        if (interfaceSettings.getSsl() != null) {
            applyCertificateSettings(interfaceSettings.getSsl());
        }

        // Runs whenever the stored flag is true after the patch, including when enabled was absent
        // but already on, so the volumes restart under the updated settings. On failure the
        // interface is switched off in the settings and the error returns as 400.
        try {
            if (settings.isS3InterfaceEnabled()) {
                session.pauseVolumes();
                session.restartVolumes();
            }
        } catch (MountFailedException e) {
            settings.setS3InterfaceEnabled(false);
            Loggers.systemLogger.error("Cannot enable s3 interface", e);
            throw ApiError.newSimpleException(400, e.getFormattedMessage());
        }
    }
}
