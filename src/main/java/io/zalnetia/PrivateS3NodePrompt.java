package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.common.model.privateNode.S3Config;
import io.zalnetia.common.model.privateNode.S3PrivateNode;

/**
 * Edits the connection of an S3 on-prem node. Every answer is pre-filled with the node's current
 * value; a blank secret key keeps the stored one (it is sent as null).
 */
public class PrivateS3NodePrompt {
    private final CLIClient client;
    private final S3PrivateNode node;

    public PrivateS3NodePrompt(CLIClient client, S3PrivateNode node) {
        this.client = client;
        this.node = node;
    }

    /**
     * Returns null as soon as a question is aborted.
     */
    public S3Config promptForNode() {
        String endpoint = CliPrompts.promptString(client, "Endpoint", node.getEndpoint());
        if (endpoint == null) return null;
        String bucket = CliPrompts.promptString(client, "Bucket", node.getBucketName());
        if (bucket == null) return null;
        String region = LineInput.readWithCompletion("Region (blank for default)",
                node.getRegion() == null ? "" : node.getRegion(), null);
        if (region == null) return null;
        String accessKey = CliPrompts.promptString(client, "Access key", node.getAccessKey());
        if (accessKey == null) return null;
        String secretKey = LineInput.readSecret("New secret key (leave blank to keep current)");
        if (secretKey == null) return null;
        Boolean ssl = LineInput.confirm("Use SSL", node.isSsl());
        if (ssl == null) return null;
        Boolean pathStyle = LineInput.confirm("Use path-style access", node.isPathStyle());
        if (pathStyle == null) return null;
        Boolean chunkedUpload = LineInput.confirm("Use chunked upload", node.isChunkedUpload());
        if (chunkedUpload == null) return null;
        Boolean useProxy = LineInput.confirm("Use the global proxy", node.isUseGlobalProxy());
        if (useProxy == null) return null;
        return new S3Config(endpoint, bucket, region, accessKey, secretKey.isBlank() ? null : secretKey,
                ssl, pathStyle, chunkedUpload, useProxy);
    }
}
