package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.common.model.interfaceSettings.BucketSettings;
import io.zalnetia.common.model.interfaceSettings.EndpointSettings;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceConfig;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceConfigPatch;
import io.zalnetia.common.model.interfaceSettings.FeInterfacePort;
import io.zalnetia.common.model.interfaceSettings.FeInterfacePortPatch;
import io.zalnetia.common.model.interfaceSettings.FeS3ScopeType;
import io.zalnetia.common.model.interfaceSettings.InterfaceSettings;
import io.zalnetia.common.model.interfaceSettings.InterfaceSettingsBase;
import io.zalnetia.common.model.interfaceSettings.SslSettings;
import io.zalnetia.common.model.volume.Volume;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Walks through the S3 interface settings: the scope (one port for all buckets, or one endpoint
 * port a volume), SSL with its PEM private key and certificate files, and the domain names.
 * Each answer is pre-filled from the current settings. The result is a patch that leaves the
 * enabled flag alone.
 */
public class InterfaceSettingsWizard {
    private final CLIClient client;
    private final FeInterfaceConfig current;
    private final List<Volume> volumes;

    public InterfaceSettingsWizard(CLIClient client, FeInterfaceConfig current, List<Volume> volumes) {
        this.client = client;
        this.current = current;
        this.volumes = volumes;
    }

    /**
     * Returns null as soon as a question is aborted.
     */
    public FeInterfaceConfigPatch promptInterfaceSettings() {
        InterfaceSettingsBase scope = promptScope();
        if (scope == null) return null;
        SslSettings ssl = promptSsl();
        if (ssl == null) return null;
        List<String> currentDomains = current.getDomains() == null ? List.of() : current.getDomains();
        String domains = LineInput.readWithCompletion("Domains (separated by spaces)", String.join(" ", currentDomains), null);
        if (domains == null) return null;
        List<String> domainList = Arrays.stream(domains.trim().split("\\s+")).filter(d -> !d.isEmpty()).toList();
        return new FeInterfaceConfigPatch(null, scope, ssl, domainList);
    }

    private InterfaceSettingsBase promptScope() {
        InterfaceSettings scope = current.getScope();
        boolean endpoint = scope != null && scope.getScopeType() == FeS3ScopeType.ENDPOINT;
        String letter = LineInput.askLetter("Scope, (B)ucket or (E)ndpoint", endpoint ? "bE" : "Be");
        if (letter == null) return null;
        if (letter.equals("B")) {
            Integer port = CliPrompts.promptNumber(client, "Port",
                    scope != null && scope.getBucketPort() > 0 ? Integer.toString(scope.getBucketPort()) : null);
            return port == null ? null : new BucketSettings(port);
        }
        List<FeInterfacePortPatch> ports = new ArrayList<>();
        for (Volume volume : volumes) {
            Integer port = CliPrompts.promptNumber(client, "Port of volume '" + volume.getName() + "'",
                    currentPort(scope, volume.getId()));
            if (port == null) return null;
            ports.add(new FeInterfacePortPatch(volume.getId(), port));
        }
        return new EndpointSettings(ports);
    }

    private static String currentPort(InterfaceSettings scope, String volumeId) {
        if (scope == null || scope.getEndpointPorts() == null) return null;
        return scope.getEndpointPorts().stream()
                .filter(p -> volumeId.equals(p.getVolumeId()))
                .map(FeInterfacePort::getPort)
                .map(String::valueOf)
                .findFirst().orElse(null);
    }

    /**
     * With SSL on, the private key and the certificate are read from PEM files.
     */
    private SslSettings promptSsl() {
        boolean enabled = current.getSsl() != null && current.getSsl().getEnabled();
        Boolean ssl = LineInput.confirm("Enable SSL", enabled);
        if (ssl == null) return null;
        if (!ssl) return new SslSettings(false, null, null);
        String privateKey = readPemFile("Private key file");
        if (privateKey == null) return null;
        String certificate = readPemFile("Certificate file");
        if (certificate == null) return null;
        return new SslSettings(true, privateKey, certificate);
    }

    private String readPemFile(String name) {
        while (true) {
            Path path = CliPrompts.promptFilePath(client, name, null);
            if (path == null) return null;
            try {
                return Files.readString(path, StandardCharsets.US_ASCII);
            } catch (IOException e) {
                client.printLine("Cannot read '%s'", path);
            }
        }
    }
}
