package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.PortConfig;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each volume name to its S3 port.
 */
public class S3PortRegistry {

    private final Map<String, Integer> portsByVolume = new ConcurrentHashMap<>();

    public Set<String> getVolumeNames() {
        return portsByVolume.keySet();
    }

    public int getPort(String volumeName) {
        return portsByVolume.get(volumeName);
    }

    /**
     * Rejects a port held by another volume unless it is already this volume's port. A volume
     * with no port yet gets any free one.
     */
    public void validatePort(String volumeName, int newPort) throws UserErrorWithMessage {
        String usedVolume = findVolumeByPort(newPort);
        if (!Integer.valueOf(newPort).equals(portsByVolume.get(volumeName)) && usedVolume != null) {
            throw new UserErrorWithMessage(UserErrorType.PORT_ALREADY_USED, String.valueOf(newPort));
        }
    }

    public void registerPort(String volumeName, int newPort) throws UserErrorWithMessage {
        validatePort(volumeName, newPort);
        portsByVolume.put(volumeName, newPort);
    }

    /**
     * Stores without the conflict check done by registerPort.
     */
    public void setPort(String volumeName, int newPort) {
        portsByVolume.put(volumeName, newPort);
    }

    /**
     * Probes upward from the default port: if the default and default+1 are taken, the volume gets
     * default+2. Taken are the ports of other volumes, the other ports of ports.json and the ports
     * something listens on.
     */
    public void allocatePort(String volumeName, boolean useSsl) {
        int first = useSsl ? PortConfig.getDefaultS3HttpsPort() : PortConfig.getDefaultS3HttpPort();
        int port = first;
        while (findVolumeByPort(port) != null || (port != first && PortConfig.isConfiguredPort(port)) || !isFree(port)) {
            port += 1;
        }

        Loggers.systemLogger.info("Adding s3 server ports {} for volume '{}'", port, volumeName);
        setPort(volumeName, port);
    }

    public void releasePort(String volumeName) {
        Loggers.systemLogger.info("Removing s3 server ports for volume '{}'", volumeName);
        portsByVolume.remove(volumeName);
    }

    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private String findVolumeByPort(int port) {
        for (Map.Entry<String, Integer> entry : portsByVolume.entrySet()) {
            if (entry.getValue() == port) {
                return entry.getKey();
            }
        }
        return null;
    }
}
