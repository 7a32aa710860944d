/*
 * Creates and reconfigures on-premises storage nodes of protocol S3 or SMB from a JSON request
 * body. createPrivateNode and updatePrivateNode fetch the node by name, pick the path from its
 * stored platform protocol, and call applyS3Config or applySmbConfig. These lay the request's
 * non-null fields over the node's current configuration, fill defaults, and reject incomplete or
 * duplicate endpoints with 400. The merged values then go to session.createOnPremNodes or
 * session.configureOnPremNode, and a UserErrorWithCauseAndDetail from those calls becomes an
 * ApiError, carrying FAILED_TESTS and the test report name when one is set.
 */
package io.zalnetia;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.client.model.OnPremNodeProtocol;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.privateNode.FePrivateNode;
import io.zalnetia.common.model.privateNode.PrivateNodeError;
import io.zalnetia.common.model.privateNode.S3Config;
import io.zalnetia.common.model.privateNode.SmbConfig;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.general.onPrem.proxy.OnPremProxySettings;
import io.zalnetia.core.general.onPrem.proxy.UseGlobalProxySettings;
import io.zalnetia.core.general.onPrem.proxy.UseSpecificProxySettings;
import io.zalnetia.objectStorage.HttpProtocol;
import io.vertx.ext.web.validation.RequestParameter;

import java.util.List;

public class PrivateNodeService {
    /**
     * A missing useGlobalProxy flag yields null, which is passed on as is; true selects global
     * proxy settings and false the shared UseSpecificProxySettings.DEFAULT instance.
     */
    private static OnPremProxySettings buildProxySettings(S3Config s3Config) {
        if (s3Config.getUseGlobalProxy() == null) {
            return null;
        }
        if (s3Config.getUseGlobalProxy()) {
            return new  UseGlobalProxySettings();
        } else {
            return UseSpecificProxySettings.DEFAULT;
        }
    }

    /**
     * Merges, completes and validates S3 settings and returns the configuration to send; every
     * failure here is a 400 ApiError raised before the node is created or configured.
     */
    private static StorageEndpointConfig applyS3Config(String nodeName, ZalnetiaSession session,
                                              StorageEndpointConfig oldConfiguration, S3Config s3Config) {
        // Edits are made on a new StorageEndpointConfig built from the node's current one, and a
        // null request field keeps the current value.
        StorageEndpointConfig configuration = new StorageEndpointConfig(oldConfiguration);

        // The S3 bucket name is held in the domain field and the region in the location field.
        if (s3Config.getEndpoint() != null) {
            configuration.setEndpoint(s3Config.getEndpoint());
        }
        if (s3Config.getBucketName() != null) {
            configuration.setDomain(s3Config.getBucketName());
        }
        if (s3Config.getRegion() != null) {
            configuration.setLocation(s3Config.getRegion());
        }
        if (s3Config.getAccessKey() != null) {
            configuration.setAccessKey(s3Config.getAccessKey());
        }
        if (s3Config.getSecretKey() != null) {
            configuration.setSecretKey(s3Config.getSecretKey());
        }
        if (s3Config.getIsSsl() != null) {
            // When isSsl is absent, the current protocol stays and is also the one used for the
            // endpoint prefix below.
            configuration.setProtocol(s3Config.getIsSsl() ? HttpProtocol.HTTPS : HttpProtocol.HTTP);
        }
        if (s3Config.getIsPathStyle() != null) {
            configuration.setPathStyleEnabled(s3Config.getIsPathStyle());
        }
        if (s3Config.getIsChunkedUpload() != null) {
            configuration.setChunkedUploadEnabled(s3Config.getIsChunkedUpload());
        }
        // An endpoint not starting with http gets the protocol's string form and :// put in front,
        // so host:port input becomes a full URL. This runs before the completeness check, which
        // therefore sees the prefixed value.
        if (configuration.getEndpoint() != null && !configuration.getEndpoint().startsWith("http")) {
            var prefix = configuration.getProtocol().asString() + "://";
            configuration.setEndpoint(prefix + configuration.getEndpoint());
        }

        // Endpoint, bucket, access key and secret key must all be non-blank; the region is
        // optional and becomes an empty string when missing.
        if (configuration.getEndpoint() == null ||
                configuration.getEndpoint().isBlank() ||
                configuration.getDomain() == null ||
                configuration.getDomain().isBlank() ||
                configuration.getAccessKey() == null ||
                configuration.getAccessKey().isBlank() ||
                configuration.getSecretKey() == null ||
                configuration.getSecretKey().isBlank()) {
            throw ApiError.newSimpleException(400, "Configuration is incomplete. Please, fill in missing information");
        }

        if (configuration.getLocation() == null) {
            configuration.setLocation("");
        }

        // Runs after the completeness check, so the bucket name is never null or blank here.
        if (!CommonUtils.isValidBucketNameOrNull(configuration.getDomain())) {
            throw ApiError.newSimpleException(400,
                    """
                            Bucket name must be between 3 and 63 characters long.
                            It can consist only of lowercase letters, numbers, and hyphens (-).
                            It must begin and end with a letter or number.""");
        }

        // The duplicate check uses the completed values, including an empty-string region, so it
        // compares exactly what would be stored.
        if (session.hasSharedVolume(nodeName,
                configuration.getEndpoint(),
                configuration.getDomain(),
                configuration.getLocation())) {
            throw ApiError.newSimpleException(400,
                    "Another node with the same endpoint already exists.\n" +
                            "Please, change endpoint or recreate another volume.");
        }

        return configuration;
    }

    /**
     * Merges and validates SMB settings in the same way as applyS3Config: hostname goes to
     * endpoint, domain to domain, share name to location, username to access key, and password to
     * secret key.
     */
    @SuppressFBWarnings(value = "HARD_CODE_PASSWORD",
            justification = "Replaces a missing secret key with an empty string; no credential is hard-coded")
    private static StorageEndpointConfig applySmbConfig(String nodeName, ZalnetiaSession session,
                                               StorageEndpointConfig oldConfiguration, SmbConfig smbConfig) {
        StorageEndpointConfig configuration = new StorageEndpointConfig(oldConfiguration);

        if (smbConfig.getHostname() != null) {
            configuration.setEndpoint(smbConfig.getHostname());
        }
        if (smbConfig.getDomain() != null) {
            configuration.setDomain(smbConfig.getDomain());
        }
        if (smbConfig.getShareName() != null) {
            configuration.setLocation(smbConfig.getShareName());
        }
        if (smbConfig.getUsername() != null) {
            configuration.setAccessKey(smbConfig.getUsername());
        }
        if (smbConfig.getPassword() != null) {
            configuration.setSecretKey(smbConfig.getPassword());
        }

        // Only hostname and share name are required; domain, username and password fall back to
        // empty strings.
        if (configuration.getEndpoint() == null ||
                configuration.getEndpoint().isBlank() ||
                configuration.getLocation() == null ||
                configuration.getLocation().isBlank()) {
            throw ApiError.newSimpleException(400, "Configuration is incomplete. Please, fill in missing information");
        }

        if (configuration.getDomain() == null) {
            configuration.setDomain("");
        }
        if (configuration.getAccessKey() == null) {
            configuration.setAccessKey("");
        }
        // A password is dropped when the username is empty, e.g. no username with password given
        // leaves both access key and secret key as empty strings.
        if (configuration.getSecretKey() == null) {
            configuration.setSecretKey("");
        } else if (configuration.getAccessKey().isEmpty()) {
            configuration.setSecretKey("");
        }

        // check conflicts
        if (session.hasSharedVolume(nodeName,
                configuration.getEndpoint(),
                configuration.getDomain(),
                configuration.getLocation())) {
            throw ApiError.newSimpleException(400,
                    "Another node with the same endpoint already exists.\n" +
                            "Please, change endpoint or recreate another volume.");
        }

        return configuration;
    }

    /**
     * Validation runs first, so an invalid request never reaches createOnPremNodes. The proxy
     * choice comes from the request itself, not the stored configuration, and the session's list
     * of PrivateNodeError values is returned.
     */
    private static List<PrivateNodeError> createS3Node(String nodeName, ZalnetiaSession session, CoreOnPremNode node, S3Config s3Config) {
        StorageEndpointConfig configuration = applyS3Config(nodeName, session, node.getConfiguration(), s3Config);

        try {
            return session.createOnPremNodes(nodeName, "S3",
                    configuration.getEndpoint(),
                    configuration.getDomain(),
                    configuration.getLocation(),
                    configuration.getProtocol(),
                    configuration.isPathStyleEnabled(),
                    configuration.isChunkedUploadEnabled(),
                    configuration.getAccessKey(),
                    configuration.getSecretKey(),
                    buildProxySettings(s3Config));
        } catch (UserErrorWithCauseAndDetail e) {
            // Errors carrying testReportName become FAILED_TESTS with that detail; others are a plain
            // 400.
            if (e.getTestReportName() != null) {
                throw ApiError.newExceptionWithData(400, ErrorCode.FAILED_TESTS, e.getTestReportName(), e.getFormattedMessage());
            } else {
                throw ApiError.newSimpleException(400, e.getFormattedMessage());
            }
        }
    }

    /**
     * SMB nodes are created with fixed arguments: HTTP, path style and chunked upload off, and no
     * proxy. The error mapping is the same as in createS3Node.
     */
    private static List<PrivateNodeError> createSmbNode(String nodeName, ZalnetiaSession session, CoreOnPremNode node, SmbConfig smbConfig) {
        StorageEndpointConfig configuration = applySmbConfig(nodeName, session, node.getConfiguration(), smbConfig);

        try {
            return session.createOnPremNodes(nodeName, "SMB",
                    configuration.getEndpoint(),
                    configuration.getDomain(),
                    configuration.getLocation(),
                    HttpProtocol.HTTP,
                    false,
                    false,
                    configuration.getAccessKey(),
                    configuration.getSecretKey(),
                    null);
        } catch (UserErrorWithCauseAndDetail e) {
            if (e.getTestReportName() != null) {
                throw ApiError.newExceptionWithData(400, ErrorCode.FAILED_TESTS, e.getTestReportName(), e.getFormattedMessage());
            } else {
                throw ApiError.newSimpleException(400, e.getFormattedMessage());
            }
        }
    }

    public static List<PrivateNodeError> createPrivateNode(ZalnetiaSession session, String nodeName, RequestParameter body) {
        var apiModel = session.getPrivateNode(nodeName);

        // The node's stored protocol, not the request, decides how the body is parsed; any other
        // protocol value is rejected with 400.
        if (OnPremNodeProtocol.fromValue(apiModel.getPlatformNode().getProtocol()) == OnPremNodeProtocol.S3) {
            return createS3Node(nodeName, session, apiModel, new S3Config(body.getJsonObject()));
        } else if (OnPremNodeProtocol.fromValue(apiModel.getPlatformNode().getProtocol()) == OnPremNodeProtocol.SMB) {
            return createSmbNode(nodeName, session, apiModel, new SmbConfig(body.getJsonObject()));
        } else {
            throw ApiError.newSimpleException(400, "Invalid request.");
        }
    }

    /**
     * Unlike creation, a failure without a test report name still carries FAILED_TESTS.
     * session.cleanupAccount runs only after configureOnPremNode returns without error.
     */
    private static void updateS3Node(String nodeName, ZalnetiaSession session, CoreOnPremNode node, S3Config s3Config) {
        StorageEndpointConfig configuration = applyS3Config(nodeName, session, node.getConfiguration(), s3Config);

        try {
            session.configureOnPremNode(nodeName, "S3",
                    configuration.getEndpoint(),
                    configuration.getDomain(),
                    configuration.getLocation(),
                    configuration.getProtocol(),
                    configuration.isPathStyleEnabled(),
                    configuration.isChunkedUploadEnabled(),
                    configuration.getAccessKey(),
                    configuration.getSecretKey(),
                    buildProxySettings(s3Config));
            session.cleanupAccount();
        } catch (UserErrorWithCauseAndDetail e) {
            if (e.getTestReportName() != null) {
                throw ApiError.newExceptionWithData(400, ErrorCode.FAILED_TESTS, e.getTestReportName(), e.getFormattedMessage());
            } else {
                throw ApiError.newException(400, ErrorCode.FAILED_TESTS, e.getFormattedMessage());
            }
        }
    }

    /**
     * Same flow as updateS3Node, with the fixed SMB arguments used at creation.
     */
    private static void updateSmbNode(String nodeName, ZalnetiaSession session, CoreOnPremNode node, SmbConfig smbConfig) {
        StorageEndpointConfig configuration = applySmbConfig(nodeName, session, node.getConfiguration(), smbConfig);

        try {
            session.configureOnPremNode(nodeName, "SMB",
                    configuration.getEndpoint(),
                    configuration.getDomain(),
                    configuration.getLocation(),
                    HttpProtocol.HTTP,
                    false,
                    false,
                    configuration.getAccessKey(),
                    configuration.getSecretKey(),
                    null);
            session.cleanupAccount();
        } catch (UserErrorWithCauseAndDetail e) {
            if (e.getTestReportName() != null) {
                throw ApiError.newExceptionWithData(400, ErrorCode.FAILED_TESTS, e.getTestReportName(), e.getFormattedMessage());
            } else {
                throw ApiError.newException(400, ErrorCode.FAILED_TESTS, e.getFormattedMessage());
            }
        }
    }

    /**
     * Returns the node as rebuilt by PrivateNodes.buildPrivateNode after the update, not the
     * request values.
     */
    public static FePrivateNode updatePrivateNode(ZalnetiaSession session, String nodeName, RequestParameter body) {
        var apiModel = session.getPrivateNode(nodeName);
        if (OnPremNodeProtocol.fromValue(apiModel.getPlatformNode().getProtocol()) == OnPremNodeProtocol.S3) {
            updateS3Node(nodeName, session, apiModel, new S3Config(body.getJsonObject()));
        } else if (OnPremNodeProtocol.fromValue(apiModel.getPlatformNode().getProtocol()) == OnPremNodeProtocol.SMB) {
            updateSmbNode(nodeName, session, apiModel, new SmbConfig(body.getJsonObject()));
        } else {
            throw ApiError.newSimpleException(400, "Invalid request.");
        }

        return PrivateNodes.buildPrivateNode(session, nodeName);
    }
}
