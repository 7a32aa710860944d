package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.common.model.location.S3JobSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Asks where an S3 job source lives: endpoint, bucket, keys, region, path style, an optional PEM
 * certificate file to trust and whether the global proxy is used. Built from an existing source,
 * it first asks the name and description too, every answer is pre-filled with the current value,
 * and a blank secret key or certificate keeps the stored one (the value is then null).
 */
public class S3LocationPrompt {
    private final CLIClient client;
    private final boolean editing;
    private String name;
    private String description;
    private String endpoint;
    private String bucket;
    private String accessKey;
    private String secretKey;
    private String region;
    private boolean pathStyle;
    private String certificateName;
    private String certificate;
    private boolean useProxy;

    public S3LocationPrompt(CLIClient client) {
        this.client = client;
        this.editing = false;
    }

    public S3LocationPrompt(CLIClient client, S3JobSource source) {
        this.client = client;
        this.editing = true;
        this.name = source.getName();
        this.description = source.getDescription();
        this.endpoint = source.getEndpoint();
        this.bucket = source.getBucket();
        this.accessKey = source.getAccessKey();
        this.region = source.getRegion();
        this.pathStyle = source.isPathStyleEnabled();
        this.certificateName = source.getCertificateName();
        this.useProxy = source.isUseGlobalProxy();
    }

    /**
     * Returns false as soon as a question is aborted.
     */
    public boolean promptForLocation() {
        if (editing) {
            name = CliPrompts.promptString(client, "Source name", name);
            if (name == null) return false;
            description = LineInput.readWithCompletion("Description", description, null);
            if (description == null) return false;
        }
        endpoint = CliPrompts.promptString(client, "Endpoint", endpoint);
        if (endpoint == null) return false;
        bucket = CliPrompts.promptString(client, "Bucket", bucket);
        if (bucket == null) return false;
        accessKey = CliPrompts.promptString(client, "Access key", accessKey);
        if (accessKey == null) return false;
        if (editing) {
            secretKey = LineInput.readSecret("New secret key (leave blank to keep current)");
            if (secretKey == null) return false;
            if (secretKey.isBlank()) secretKey = null;
        } else {
            secretKey = CliPrompts.promptString(client, "Secret key");
            if (secretKey == null) return false;
        }
        region = LineInput.readWithCompletion("Region (blank for default)", region == null ? "" : region, null);
        if (region == null) return false;
        Boolean pathStyleAnswer = LineInput.confirm("Use path-style access", pathStyle);
        if (pathStyleAnswer == null) return false;
        pathStyle = pathStyleAnswer;
        if (!promptCertificate()) return false;
        Boolean proxyAnswer = LineInput.confirm("Use the global proxy", useProxy);
        if (proxyAnswer == null) return false;
        useProxy = proxyAnswer;
        return true;
    }

    /**
     * A blank answer sends no certificate. Otherwise the file is read as PEM text, and its file
     * name becomes the certificate name.
     */
    private boolean promptCertificate() {
        certificate = null;
        while (true) {
            String file = LineInput.readLine(editing
                    ? "Certificate file (blank to keep current)" : "Certificate file (blank for none)");
            if (file == null) return false;
            if (file.isBlank()) {
                if (!editing) certificateName = null;
                return true;
            }
            try {
                Path path = Path.of(file.strip());
                certificate = Files.readString(path, StandardCharsets.US_ASCII);
                certificateName = path.getFileName().toString();
                return true;
            } catch (IOException | RuntimeException e) {
                client.printLine("Cannot read '%s'", file);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getBucket() {
        return bucket;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getRegion() {
        return region;
    }

    public boolean isPathStyle() {
        return pathStyle;
    }

    public String getCertificateName() {
        return certificateName;
    }

    public String getCertificate() {
        return certificate;
    }

    public boolean isUseProxy() {
        return useProxy;
    }
}
