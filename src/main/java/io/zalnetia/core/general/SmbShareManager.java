/*
 * Keeps Windows SMB shares in step with this program's mount points by reading share definitions
 * from the LanmanServer registry key and recreating, listing, deleting or moving them through
 * Netapi32. Each share is a multi-string registry value of Key=Value lines, and its security
 * descriptor is a binary value of the same name under the Security subkey. Restoring republishes
 * shares lying under any mount point. Moving deletes each named share and adds it again at the new
 * path with its old descriptor. Off Windows, every public method except removeShares returns at
 * once.
 */
package io.zalnetia.core.general;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.LMShare.SHARE_INFO_502;
import com.sun.jna.platform.win32.Netapi32;
import com.sun.jna.ptr.IntByReference;

import io.zalnetia.DataPlane;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jnr.posix.util.Platform;

import static com.sun.jna.platform.win32.WinReg.HKEY_LOCAL_MACHINE;
import static io.zalnetia.common.Loggers.systemLogger;

public class SmbShareManager {

    private static final String sharesKey = "SYSTEM\\CurrentControlSet\\Services\\LanmanServer\\Shares";
    private static final String securityKey = sharesKey + "\\Security";
    private static final int alreadyExistsError = 2118;

    private final DataPlane dataPlane;

    public SmbShareManager(DataPlane dataPlane) {
        this.dataPlane = dataPlane;
    }

    /**
     * Returns false if any matching share could not be added; a share that already exists counts
     * as success, so repeated calls still return true.
     */
    public boolean restoreShares() {
        if (!Platform.IS_WINDOWS) {
            return true;
        }

        Set<String> sharePaths = getSharePaths();
        if (sharePaths.isEmpty()) {
            return true;
        }

        if (!Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, sharesKey)) {
            return true;
        }

        boolean allSucceeded = true;

        Map<String, Object> shares = Advapi32Util.registryGetValues(HKEY_LOCAL_MACHINE, sharesKey);
        for (Map.Entry<String, Object> entry : shares.entrySet()) {
            // Only multi-string values describe shares; values of other types are skipped.
            if (entry.getValue() instanceof String[] values) {
                if (!restoreShare(entry.getKey(), values, sharePaths))
                    allSucceeded = false;
            }
        }

        return allSucceeded;
    }

    private boolean restoreShare(String name, String[] values, Set<String> sharePaths) {
        Map<String, String> entries = parseValues(values);

        String sharePath = entries.get("Path");
        if (sharePath == null) {
            return true;
        }

        // Both sides are lowercase and end with a backslash, so Z:\Docs matches mount z:\, while
        // z:\foobar does not match mount z:\foo.
        if (sharePaths.stream().noneMatch(p -> normalizePath(sharePath).startsWith(p))) {
            return true;
        }

        return restoreShareSecured(name, entries, sharePath);
    }

    private boolean restoreShareSecured(String name, Map<String, String> entries, String sharePath) {
        // The descriptor's native memory is released when addShare returns; a null descriptor is
        // skipped by try-with-resources.
        try (Memory secDesc = readSecurityDescriptor(name)) {
            return addShare(name, entries, sharePath, secDesc);
        }
    }

    private boolean addShare(String name, Map<String, String> entries, String sharePath, Memory secDesc) {
        SHARE_INFO_502 shareInfo = new SHARE_INFO_502();
        shareInfo.shi502_netname = name;
        shareInfo.shi502_path = sharePath;
        shareInfo.shi502_remark = entries.getOrDefault("Remark", "");
        shareInfo.shi502_type = parseIntOr(entries.get("Type"), 0);
        shareInfo.shi502_permissions = parseIntOr(entries.get("Permissions"), 0);
        // Values are parsed as unsigned, so a stored 4294967295 becomes -1, the same as the
        // default used when MaxUses is missing or unparsable.
        shareInfo.shi502_max_uses = parseIntOr(entries.get("MaxUses"), -1);
        shareInfo.shi502_current_uses = 0;
        shareInfo.shi502_passwd = null;
        shareInfo.shi502_reserved = 0;
        shareInfo.shi502_security_descriptor = secDesc != null ? secDesc : Pointer.NULL;
        // Copies the Java fields into the structure's native memory, which must happen before its
        // pointer is passed to NetShareAdd.
        shareInfo.write();

        IntByReference parmErr = new IntByReference();
        // A null server name targets the local machine, and level 502 tells the call the buffer is
        // a SHARE_INFO_502.
        int rc = Netapi32.INSTANCE.NetShareAdd(null, 502, shareInfo.getPointer(), parmErr);
        if (rc == 0) {
            systemLogger.info("Republished SMB share '{}'", name);
            return true;
        }
        // A share already present under this name counts as restored.
        if (rc == alreadyExistsError) {
            return true;
        }
        systemLogger.error("Failed to republish SMB share '{}': error {}", name, rc);
        return false;
    }

    /**
     * Maps each share name to its stored path for shares at or under path, compared
     * case-insensitively with a trailing backslash; the map is empty off Windows or when the
     * shares key is absent.
     */
    public Map<String, String> getSharesUnder(String path) {
        if (!Platform.IS_WINDOWS) {
            return Map.of();
        }

        if (!Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, sharesKey)) {
            return Map.of();
        }

        String prefix = normalizePath(path);

        Map<String, String> collector = new HashMap<>();
        Map<String, Object> shares = Advapi32Util.registryGetValues(HKEY_LOCAL_MACHINE, sharesKey);
        for (Map.Entry<String, Object> entry : shares.entrySet()) {
            if (entry.getValue() instanceof String[] values) {
                Map<String, String> entries = parseValues(values);
                String sharePath = entries.get("Path");
                if (sharePath != null && normalizePath(sharePath).startsWith(prefix)) {
                    collector.put(entry.getKey(), sharePath);
                }
            }
        }

        return collector;
    }

    /**
     * Deletes each named share in turn; a failure is logged and the rest are still tried.
     */
    public void removeShares(List<String> names) {
        for (String name : names) {
            int rc = Netapi32.INSTANCE.NetShareDel(null, name, 0);
            if (rc == 0) {
                systemLogger.info("Removed SMB share '{}'", name);
            } else {
                systemLogger.error("Failed to remove SMB share '{}': error {}", name, rc);
            }
        }
    }

    public void moveShares(List<String> names, String fromPath, String toPath) {
        if (!Platform.IS_WINDOWS) {
            return;
        }

        if (!Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, sharesKey)) {
            return;
        }

        Map<String, Object> shares = Advapi32Util.registryGetValues(HKEY_LOCAL_MACHINE, sharesKey);
        Set<String> includedNames = new HashSet<>(names);
        // One trailing backslash is dropped so the cut below keeps the separator: moving C:\Old\
        // to D:\New turns C:\Old\Sub into D:\New\Sub.
        String normalizedFrom = fromPath.endsWith("\\")
                ? fromPath.substring(0, fromPath.length() - 1)
                : fromPath;

        for (Map.Entry<String, Object> entry : shares.entrySet()) {
            if (!includedNames.contains(entry.getKey())) {
                continue;
            }
            if (!(entry.getValue() instanceof String[] values)) {
                continue;
            }

            Map<String, String> existingEntries = parseValues(values);
            String currentPath = existingEntries.get("Path");
            if (currentPath == null) {
                continue;
            }

            // The prefix is cut by length alone, so each named share's path is expected to start
            // with fromPath, as paths from getSharesUnder(fromPath) do.
            String newPath = toPath + currentPath.substring(normalizedFrom.length());
            Map<String, String> updatedEntries = new HashMap<>(existingEntries);
            updatedEntries.put("Path", newPath);

            // The descriptor is read while the old share still exists; a failed delete is only
            // logged, and the add still runs.
            try (Memory secDesc = readSecurityDescriptor(entry.getKey())) {
                int rc = Netapi32.INSTANCE.NetShareDel(null, entry.getKey(), 0);
                if (rc != 0) {
                    systemLogger.warn("Could not remove old SMB share '{}' before move: error {}",
                            entry.getKey(), rc);
                }
                addShare(entry.getKey(), updatedEntries, newPath, secDesc);
            }
        }
    }

    private Set<String> getSharePaths() {
        Set<String> paths = new HashSet<>();
        // Normalized the same way as share paths so restoreShare can compare them with startsWith.
        paths.add(normalizePath(FileSystemCore.instance.getMountPoint().toString()));
        dataPlane.getDriveMountPoints().keySet().forEach(p -> paths.add(normalizePath(p)));
        return paths;
    }

    private static String normalizePath(String path) {
        String lowercase = path.toLowerCase();
        return lowercase.endsWith("\\")
                ? lowercase
                : lowercase + "\\";
    }

    /**
     * Splits each line at its first '=', so Path=C:\a=b gives key Path and value C:\a=b; lines
     * with no key before '=' are skipped, and a later duplicate key wins.
     */
    private static Map<String, String> parseValues(String[] values) {
        Map<String, String> collector = new HashMap<>();
        for (String value : values) {
            int index = value.indexOf('=');
            if (index > 0) {
                collector.put(
                        value.substring(0, index),
                        value.substring(index + 1));
            }
        }
        return collector;
    }

    private static int parseIntOr(String value, int or) {
        if (value == null) {
            return or;
        }
        try {
            return Integer.parseUnsignedInt(value);
        } catch (NumberFormatException ignored) {
            return or;
        }
    }

    /**
     * Returns native memory holding the share's descriptor bytes, which the caller must close.
     * Returns null when the Security key, the value or its bytes are missing, or when any read
     * fails.
     */
    private static Memory readSecurityDescriptor(String name) {
        if (!Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, securityKey)) {
            return null;
        }

        try {
            byte[] data = Advapi32Util.registryGetBinaryValue(HKEY_LOCAL_MACHINE, securityKey, name);
            if (data.length == 0) {
                return null;
            }

            Memory secDesc = new Memory(data.length);
            secDesc.write(0, data, 0, data.length);
            return secDesc;
        } catch (Exception ignored) {
            return null;
        }
    }
}
