/*
 * Static helpers over the on-prem storage node configs held in the settings and keyed by provider
 * id. addNode and updateNode build a fresh active endpoint config, test its connection and check
 * its locations with the S3 or SMB operations chosen by node type; only updateNode stores the
 * result and saves the private user config. checkNodesStatus retests every stored node and records
 * its up or down state. These three lock the on-prem settings object while they work, and proxies
 * come from the provider's stored choice unless an override is given.
 */
package io.zalnetia;

import io.zalnetia.client.model.Volume;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.onPrem.proxy.OnPremProxySettings;
import io.zalnetia.core.general.onPrem.proxy.UseGlobalProxySettings;
import io.zalnetia.core.general.onPrem.proxy.UseSpecificProxySettings;
import io.zalnetia.objectStorage.HttpProtocol;
import io.zalnetia.objectStorage.proxy.ProxySettings;

import java.util.List;
import java.util.Map;

public class OnPremNodes {

    /**
     * One static certificate store, created when the class loads; this class only hands it out.
     */
    private static final CertificateStore nodeStore = new CertificateStore();

    public static CertificateStore getNodeStore() {
        return nodeStore;
    }

    /**
     * True when the global settings hold no config for the provider id; OnPremNodeMonitor uses
     * this to decide on a refresh.
     */
    public static boolean isMissing(String providerId) {
        return !FileSystemCore.settings.getOnPremSettings().hasNode(providerId);
    }

    /**
     * False both for an unknown provider id and for a stored node marked inactive.
     */
    public static boolean isNodeActive(String providerId) {
        return FileSystemCore.settings.getOnPremSettings().getNode(providerId)
                .filter(StorageEndpointConfig::isActive)
                .isPresent();
    }

    /**
     * Null for an unknown provider id; otherwise whatever error log the last status check left,
     * which checkNodesStatus sets to null on success.
     */
    public static String getNodeErrorLog(String providerId) {
        return FileSystemCore.settings.getOnPremSettings().getNode(providerId)
                .map(StorageEndpointConfig::getErrorLog)
                .orElse(null);
    }

    public static List<String> addNode(ZalnetiaSettings settings, List<Volume> volumes,
                                       String providerId, String nodeType, String endpoint,
                                       String agent, String location, HttpProtocol protocol, boolean usePathStyle,
                                       boolean useChunkedUpload, String accessKey, String secretKey,
                                       OnPremProxySettings proxySettings) throws UserErrorWithCauseAndDetail {
        List<String> panels;
        synchronized (settings.getOnPremSettings()) {
            StorageEndpointConfig storageEndpointConfig = new StorageEndpointConfig();
            storageEndpointConfig.setEndpoint(endpoint);
            storageEndpointConfig.setDomain(agent);
            storageEndpointConfig.setLocation(location);
            storageEndpointConfig.setType(nodeType);
            storageEndpointConfig.setProtocol(protocol);
            storageEndpointConfig.setAccessKey(accessKey);
            storageEndpointConfig.setPathStyleEnabled(usePathStyle);
            storageEndpointConfig.setChunkedUploadEnabled(useChunkedUpload);
            storageEndpointConfig.setSecretKey(secretKey);
            storageEndpointConfig.setActive(true);

            // validateNode throws UserErrorWithCauseAndDetail when the connection test fails or
            // the type is neither S3 nor SMB, so location checks run only against an endpoint that
            // answered.
            validateNode(settings, storageEndpointConfig, providerId, proxySettings);
            // The list from the type's validateLocations call becomes the return value.
            panels = listRootPaths(settings, storageEndpointConfig, volumes, providerId, proxySettings);
        }

        return panels;
    }

    public static void updateNode(ZalnetiaSettings settings, List<Volume> volumes,
                                  String providerId, String nodeType, String endpoint,
                                  String agent, String location, HttpProtocol protocol, boolean usePathStyle, boolean useChunkedUpload,
                                  String accessKey, String secretKey,
                                  OnPremProxySettings proxySettings) throws UserErrorWithCauseAndDetail {
        synchronized (settings.getOnPremSettings()) {
            StorageEndpointConfig storageEndpointConfig = new StorageEndpointConfig();
            storageEndpointConfig.setEndpoint(endpoint);
            storageEndpointConfig.setDomain(agent);
            storageEndpointConfig.setLocation(location);
            storageEndpointConfig.setType(nodeType);
            storageEndpointConfig.setProtocol(protocol);
            storageEndpointConfig.setAccessKey(accessKey);
            storageEndpointConfig.setPathStyleEnabled(usePathStyle);
            storageEndpointConfig.setChunkedUploadEnabled(useChunkedUpload);
            storageEndpointConfig.setSecretKey(secretKey);
            storageEndpointConfig.setActive(true);

            validateNode(settings, storageEndpointConfig, providerId, proxySettings);
            // Its list is ignored; the call is made for its checks, and a failure here throws
            // before putNode, so the stored config stays as it was.
            listRootPaths(settings, storageEndpointConfig, volumes, providerId, proxySettings);
            // putNode replaces whatever config the provider id had, and the private user config is
            // saved right after, still under the lock.
            settings.getOnPremSettings().putNode(providerId, storageEndpointConfig);
            settings.savePrivateUserConfig();
        }
    }

    public static StorageEndpointConfig getNode(String providerId) {
        return FileSystemCore.settings.getOnPremSettings().getNode(providerId)
                .orElse(null);
    }

    public static boolean hasNode(String providerId) {
        return FileSystemCore.settings.getOnPremSettings().hasNode(providerId);
    }

    public static void checkNodesStatus() {
        synchronized (FileSystemCore.settings.getOnPremSettings()) {
            boolean saveConfig = false;
            for (Map.Entry<String, StorageEndpointConfig> node : FileSystemCore.settings.getOnPremSettings().getNodeEntries()) {
                StorageEndpointConfig nodeConfig = node.getValue();

                // Each node starts as up with no error log; a failed test flips it to down and
                // keeps the exception's test report name as the log.
                String updatedErrorLog = null;
                boolean updatedActiveState = true;
                try {
                    // A null override makes resolveProxy use the proxy stored for this provider.
                    validateNode(FileSystemCore.settings, nodeConfig, node.getKey(), null);
                } catch (UserErrorWithCauseAndDetail e) {
                    updatedErrorLog = e.getTestReportName();
                    updatedActiveState = false;
                }
                // Only a change of state logs to both loggers and asks for a save: an active node
                // that fails is reported down, an inactive one that passes is reported up. A node
                // that stays down still gets its new error log in memory, but that alone doesn't
                // trigger a save.
                if (nodeConfig.isActive() && !updatedActiveState) {
                    String message = "On-prem node '" + node.getKey() + "' is down";
                    Loggers.systemLogger.warn(message);
                    Loggers.userLogger.warn(message);
                    saveConfig = true;
                } else if (!nodeConfig.isActive() && updatedActiveState) {
                    String message = "On-prem node '" + node.getKey() + "' is up";
                    Loggers.systemLogger.warn(message);
                    Loggers.userLogger.warn(message);
                    saveConfig = true;
                }
                nodeConfig.setActive(updatedActiveState);
                nodeConfig.setErrorLog(updatedErrorLog);
            }

            var settings = FileSystemCore.settings;
            // Saves once after the loop, however many nodes changed.
            if (saveConfig) {
                settings.savePrivateUserConfig();
            }
        }
    }

    private static void validateNode(ZalnetiaSettings settings, StorageEndpointConfig endpointConfig,
                                     String providerId, OnPremProxySettings overrideProxy)
            throws UserErrorWithCauseAndDetail {
        // The type string picks the test; SMB takes no proxy, unknown types raise INTERNAL_ERROR,
        // and a null type throws NullPointerException from the string switch.
        switch (endpointConfig.getType()) {
            case "S3" ->
                    S3Operations.testConnection(endpointConfig, resolveProxy(settings, providerId, overrideProxy));
            case "SMB" -> SmbOperations.testConnection(endpointConfig);
            default -> throw new UserErrorWithCauseAndDetail(UserErrorType.INTERNAL_ERROR);
        }
    }

    private static List<String> listRootPaths(ZalnetiaSettings settings, StorageEndpointConfig endpointConfig,
                                              List<Volume> volumes,
                                              String providerId, OnPremProxySettings overrideProxy)
            throws UserErrorWithCauseAndDetail {
        // Same dispatch as validateNode, returning the location list from S3Operations or
        // SmbOperations.
        return switch (endpointConfig.getType()) {
            case "S3" -> S3Operations.validateLocations(endpointConfig, volumes, providerId,
                    resolveProxy(settings, providerId, overrideProxy));
            case "SMB" -> SmbOperations.validateLocations(endpointConfig, volumes, providerId);
            default -> throw new UserErrorWithCauseAndDetail(UserErrorType.INTERNAL_ERROR);
        };
    }

    /**
     * An explicit override wins over the stored per-provider choice. The switch has no default, so
     * these two cases must cover every OnPremProxySettings subtype; the global case uses the
     * settings' global proxy and the specific case its own config.
     */
    private static ProxySettings resolveProxy(ZalnetiaSettings settings, String providerId, OnPremProxySettings overrideProxy) {
        OnPremProxySettings proxySettings = overrideProxy != null
                ? overrideProxy
                : settings.getOnPremProxy(providerId);

        return switch (proxySettings) {
            case UseGlobalProxySettings ignored -> settings.getGlobalProxy().toProxySettings();
            case UseSpecificProxySettings specific -> specific.getConfig().toProxySettings();
        };
    }
}
