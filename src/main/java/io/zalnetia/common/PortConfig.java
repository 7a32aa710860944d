/*
 * Supplies the TCP ports the application uses, read once from ports.json in the local config
 * folder. A synchronized singleton holds the parsed JSON object. A port missing from the file
 * falls back to a built-in default. In dev mode, a port equal to its default is swapped for a
 * separate dev or dev-extra number. createDefaultPortsFile writes the plain defaults to disk when
 * no file exists yet. I/O errors reach callers as UncheckedIOException.
 */
package io.zalnetia.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.zalnetia.common.util.NetworkValidator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class PortConfig {
    private static final String PORTS_FILE_NAME = "ports.json";
    private static final String BACKEND_PORT_KEY = "backendPort";
    private static final String DEFAULT_S3_HTTP_PORT_KEY = "defaultS3HttpPort";
    private static final String DEFAULT_S3_HTTPS_PORT_KEY = "defaultS3HttpsPort";
    private static final String RUNNING_INSTANCE_PORT_KEY = "runningInstancePort";
    private static final String TRAY_ICON_SERVER_PORT_KEY = "trayIconServerPort";

    private static final int BACKEND_PORT_DEFAULT = 5497;
    private static final int DEFAULT_S3_HTTP_PORT = 8080;
    private static final int DEFAULT_S3_HTTPS_PORT = 8443;
    private static final int RUNNING_INSTANCE_PORT = 10991;
    private static final int TRAY_ICON_SERVER_PORT = 10992;

    private static final int DEV_BACKEND_PORT = 35497;
    private static final int DEV_S3_HTTP_PORT = 38080;
    private static final int DEV_S3_HTTPS_PORT = 38443;
    private static final int DEV_RUNNING_INSTANCE_PORT = 40991;
    private static final int DEV_TRAY_ICON_SERVER_PORT = 40992;

    private static final int DEV_EXTRA_BACKEND_PORT = 45497;
    private static final int DEV_EXTRA_S3_HTTP_PORT = 48080;
    private static final int DEV_EXTRA_S3_HTTPS_PORT = 58443;
    private static final int DEV_EXTRA_RUNNING_INSTANCE_PORT = 50991;
    private static final int DEV_EXTRA_TRAY_ICON_SERVER_PORT = 50992;

    private static PortConfig instance;

    /**
     * The path comes from AppDirs.getLocalConfigDir, so it does not depend on initSession.
     */
    final private File portsFile;
    final private ObjectNode portsNode;

    /**
     * A missing file gives an empty node, so every port falls back to its default. A file whose
     * top-level JSON is not an object makes construction fail with an IOException.
     */
    private PortConfig() throws IOException {
        var objectMapper = new ObjectMapper();
        portsFile = AppDirs.getLocalConfigDir().resolve(PORTS_FILE_NAME).toFile();
        if (portsFile.exists()) {
            var node = objectMapper.readTree(Files.readAllBytes(portsFile.toPath()));
            if (!node.isObject()) {
                throw new IOException("Bad format file '" + PORTS_FILE_NAME + "'");
            }
            portsNode = (ObjectNode)node;
        } else {
            portsNode = objectMapper.createObjectNode();
        }

    }

    /**
     * Does nothing if the file already exists, and it never overwrites user edits. The non-dev
     * defaults are written, so a fresh file still resolves to dev ports in dev mode, because
     * resolvePort swaps any port equal to its default.
     */
    public static void createDefaultPortsFile() {
        try {
            var instance = PortConfig.getInstance();
            if (!instance.portsFile.exists()) {
                if (!instance.portsFile.getParentFile().exists()) {
                    instance.portsFile.getParentFile().mkdirs();
                }

                // Putting the values into the cached node as well keeps later resolvePort calls in
                // step with the new file.
                instance.portsNode.put(BACKEND_PORT_KEY, BACKEND_PORT_DEFAULT);
                instance.portsNode.put(DEFAULT_S3_HTTP_PORT_KEY, DEFAULT_S3_HTTP_PORT);
                instance.portsNode.put(DEFAULT_S3_HTTPS_PORT_KEY, DEFAULT_S3_HTTPS_PORT);
                instance.portsNode.put(RUNNING_INSTANCE_PORT_KEY, RUNNING_INSTANCE_PORT);
                instance.portsNode.put(TRAY_ICON_SERVER_PORT_KEY, TRAY_ICON_SERVER_PORT);
                var content = new ObjectMapper()
                        .writerWithDefaultPrettyPrinter()
                        .writeValueAsBytes(instance.portsNode);

                Files.write(instance.portsFile.toPath(), content);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The file is parsed once per run, so later edits to ports.json take effect only after a
     * restart.
     */
    synchronized private static PortConfig getInstance() throws IOException {
        if (instance == null) {
            instance = new PortConfig();
        }

        return instance;
    }

    /**
     * Looks up the key, passes the value through NetworkValidator.validatePort and then applies
     * the dev substitution.
     */
    private static int resolvePort(String key, int defaultP, int devP, int devExtraP) {
        try {
            var node = getInstance().portsNode.get(key);
            int port;
            if (node != null) {
                // Jackson's asInt returns defaultP for values that cannot be read as an int, such
                // as an object or non-numeric text.
                port = NetworkValidator.validatePort(node.asInt(defaultP), key);
            } else {
                port = NetworkValidator.validatePort(defaultP, key);
            }
            // Only a value equal to the default is swapped. For example, a missing backendPort
            // with DEV_MODE on resolves to 5497, which becomes 35497, or 45497 with DEV_EXTRA_MODE
            // also on. A configured 6000 stays 6000.
            if (ZalnetiaEnv.DEV_MODE.asBool() && port == defaultP) {
                if (ZalnetiaEnv.DEV_EXTRA_MODE.asBool()) {
                    port = NetworkValidator.validatePort(devExtraP, key);
                } else {
                    port = NetworkValidator.validatePort(devP, key);
                }
            }

            return port;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Maps only the default S3 HTTP port 8080, to 38080 in dev or 48080 in dev-extra. It does not
     * read ports.json, and any other port is returned unchanged.
     */
    public static int devAdjustedPort(int port) {
        if (ZalnetiaEnv.DEV_MODE.asBool() && port == DEFAULT_S3_HTTP_PORT) {
            return ZalnetiaEnv.DEV_EXTRA_MODE.asBool() ? DEV_EXTRA_S3_HTTP_PORT : DEV_S3_HTTP_PORT;
        }
        return port;
    }

    static public int getBackendPort() {
        return resolvePort(BACKEND_PORT_KEY, BACKEND_PORT_DEFAULT, DEV_BACKEND_PORT, DEV_EXTRA_BACKEND_PORT);
    }

    static public int getDefaultS3HttpPort() {
        return resolvePort(DEFAULT_S3_HTTP_PORT_KEY, DEFAULT_S3_HTTP_PORT, DEV_S3_HTTP_PORT, DEV_EXTRA_S3_HTTP_PORT);
    }

    static public int getDefaultS3HttpsPort() {
        return resolvePort(DEFAULT_S3_HTTPS_PORT_KEY, DEFAULT_S3_HTTPS_PORT, DEV_S3_HTTPS_PORT, DEV_EXTRA_S3_HTTPS_PORT);
    }

    static public int getRunningInstancePort() {
        return resolvePort(RUNNING_INSTANCE_PORT_KEY, RUNNING_INSTANCE_PORT, DEV_RUNNING_INSTANCE_PORT, DEV_EXTRA_RUNNING_INSTANCE_PORT);
    }

    static public int getTrayIconServerPort() {
        return resolvePort(TRAY_ICON_SERVER_PORT_KEY, TRAY_ICON_SERVER_PORT, DEV_TRAY_ICON_SERVER_PORT, DEV_EXTRA_TRAY_ICON_SERVER_PORT);
    }

    /** Whether the port is one of those of ports.json. */
    static public boolean isConfiguredPort(int port) {
        // Compares against the resolved, dev-adjusted values. Each check re-runs resolvePort, and
        // evaluation stops at the first match.
        return port == getBackendPort() || port == getDefaultS3HttpPort() || port == getDefaultS3HttpsPort()
                || port == getRunningInstancePort() || port == getTrayIconServerPort();
    }

}
