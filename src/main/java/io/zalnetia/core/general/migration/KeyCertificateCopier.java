/*
 * Copies a user-supplied private key or certificate file into the application's certs directory
 * under a fixed name, creating that directory when it is missing. Both public methods go through
 * one helper, which overwrites any earlier copy and logs the source and target.
 */
package io.zalnetia.core.general.migration;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class KeyCertificateCopier {
    private static final String PRIVATE_KEY_FILE = "private.key";
    private static final String PUBLIC_CERT_FILE = "public.crt";

    private static void copyToKeysFolder(Path path, String fileName) throws IOException {
        Path keysFolder = AppDirs.getCertsDir();
        if (!keysFolder.toFile().exists()) {
            keysFolder.toFile().mkdirs();
        }
        Path target = keysFolder.resolve(fileName);
        // REPLACE_EXISTING lets a repeated migration overwrite the earlier copy instead of
        // failing.
        Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
        Loggers.systemLogger.info("[MIGRATION] '" + path + "' copied to '" + target + "'");
    }

    public static void copyPrivateKey(Path path) throws IOException {
        copyToKeysFolder(path, PRIVATE_KEY_FILE);
    }

    public static void copyCertificate(Path path) throws IOException {
        copyToKeysFolder(path, PUBLIC_CERT_FILE);
    }
}
