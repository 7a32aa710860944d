/*
 * Builds interface settings objects from ZalnetiaApp.defaultSettings, reading it again on every
 * call. buildSettings combines the S3 enable flag, the scope settings from buildScopeSettings, SSL
 * settings and the S3 domain list. The SSL settings carry the key and certificate text from
 * CertificateStore. buildServerSettings covers the file system interface separately.
 */
package io.zalnetia;

import io.zalnetia.common.model.interfaceSettings.FeInterfaceConfig;
import io.zalnetia.common.model.interfaceSettings.FeInterfacePort;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceSettings;
import io.zalnetia.common.model.interfaceSettings.FeS3ScopeType;
import io.zalnetia.common.model.interfaceSettings.FeSslSettings;
import io.zalnetia.common.model.interfaceSettings.InterfaceSettings;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SettingsFactory {
    public static FeInterfaceSettings buildServerSettings() {
        ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;
        // The parent directory of the mount point is reported, not the mount point itself.
        Path mountPoint = settings.getMountPoint().getParent();

        return new FeInterfaceSettings(settings.isFileSystemInterfaceEnabled(), mountPoint.toString(), settings.isLinuxAllowOther());
    }

    private static InterfaceSettings buildScopeSettings(ZalnetiaSession session) {
        ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;
        int port = settings.getS3Port();
        // Builds one endpoint for each S3 volume name, pairing the volume's id from the session
        // with that volume's port.
        List<FeInterfacePort> endpoints = settings.getS3Service().getVolumeNames().stream().map(node -> {
            // the ports are kept by volume name; a port is reported with its volume's id
            String volumeId = session.getVolumeProperties().get(node);
            int nodePort = settings.getS3Service().getPort(node);
            return new FeInterfacePort(volumeId, nodePort);
        }).collect(Collectors.toList());
        // The scope is ENDPOINT when buckets are managed and BUCKET otherwise.
        FeS3ScopeType scope = settings.isS3BucketManaged() ? FeS3ScopeType.ENDPOINT : FeS3ScopeType.BUCKET;

        return new InterfaceSettings(scope, port, endpoints);
    }

    public static FeInterfaceConfig buildSettings(ZalnetiaSession session) {
        ZalnetiaSettings settings = ZalnetiaApp.defaultSettings;

        InterfaceSettings scopeSettings = buildScopeSettings(session);

        FeSslSettings sslSettings = new FeSslSettings(
                settings.isS3SslEnabled(),
                CertificateStore.getPrivateKeyText(),
                CertificateStore.getPublicCertText()
        );

        // Splitting on ';' gives one entry per configured domain, in the stored order.
        List<String> domains = Arrays.stream(settings.getS3Domains().split(";")).collect(Collectors.toList());

        return new FeInterfaceConfig(settings.isS3InterfaceEnabled(), scopeSettings, sslSettings, domains);
    }
}
