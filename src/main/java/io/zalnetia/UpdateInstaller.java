package io.zalnetia;

import io.zalnetia.common.AppPaths;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jnr.posix.util.Platform;
import org.apache.logging.log4j.Logger;

/**
 * Applies a downloaded component archive to the install root: the component's jar in lib/ is
 * saved first, the archive is unpacked over the install root, and the archive's install script,
 * if it has one, is run. restoreOldJar puts the saved jar back.
 */
final class UpdateInstaller {
    private final Logger logger;
    private final String component;
    private final Path installRoot;
    private final String scriptName;
    private Path archive;
    private String version;

    private UpdateInstaller(Logger logger, String component, Path installRoot, String scriptName) {
        this.logger = logger;
        this.component = component;
        this.installRoot = installRoot;
        this.scriptName = scriptName;
    }

    static UpdateInstaller forCurrentPlatform(Logger logger, String component) {
        return new UpdateInstaller(logger, component, AppPaths.getInstallRoot(),
                Platform.IS_WINDOWS ? "install.bat" : "install.sh");
    }

    void setup(String archiveName, String version) {
        this.archive = UpdateDownloader.archivePath(archiveName);
        this.version = version;
    }

    private Path jar() {
        return installRoot.resolve("lib").resolve(component + ".jar");
    }

    private Path backup() {
        return installRoot.resolve("lib").resolve(component + ".jar.bak");
    }

    void backupJar() throws IOException {
        if (Files.exists(jar())) {
            Files.copy(jar(), backup(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    void restoreOldJar() throws IOException {
        if (Files.exists(backup())) {
            Files.copy(backup(), jar(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Entries that would land outside the install root are refused.
     */
    void unzip() throws IOException {
        Path root = installRoot.toAbsolutePath().normalize();
        try (InputStream in = Files.newInputStream(archive); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Archive entry outside the install folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    void runScripts() throws IOException, InterruptedException {
        Path script = installRoot.resolve(scriptName);
        if (!Files.exists(script)) {
            return;
        }
        String[] command = Platform.IS_WINDOWS
                ? new String[]{"cmd.exe", "/c", script.toString(), version}
                : new String[]{"sh", script.toString(), version};
        Process process = new ProcessBuilder(command).directory(installRoot.toFile()).inheritIO().start();
        int status = process.waitFor();
        if (status != 0) {
            throw new IOException("Install script of " + component + " ended with status " + status);
        }
        logger.info("Install script of {} {} done", component, version);
    }

    void cleanup() throws IOException {
        Files.deleteIfExists(backup());
        Files.deleteIfExists(installRoot.resolve(scriptName));
        if (archive != null) {
            Files.deleteIfExists(archive);
        }
    }
}
