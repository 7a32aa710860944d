package io.zalnetia;

import io.zalnetia.common.AppPaths;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.FeActionSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import jnr.posix.util.Platform;

/**
 * Starts the separate updater program that the install root carries as lib/zalnetia-updater.jar
 * (the jar UpdateInstaller keeps up to date). The updater asks the agent for the update and
 * follows it on the "to.client.updater" event bus address; it is told which front end (CLI or
 * tray) started it. The updater runs on in its own process after this one exits.
 */
public final class UpdateLauncher {
    private static final long START_CHECK_SECONDS = 2;

    private final Path updaterJar;
    private final Path java;

    UpdateLauncher(Path updaterJar, Path java) {
        this.updaterJar = updaterJar;
        this.java = java;
    }

    public static UpdateLauncher forCurrentPlatform() {
        return new UpdateLauncher(AppPaths.getInstallRoot().resolve("lib").resolve("zalnetia-updater.jar"),
                Path.of(System.getProperty("java.home"), "bin", Platform.IS_WINDOWS ? "javaw.exe" : "java"));
    }

    /**
     * Throws when there is no updater, or when it ends with an error right after its start.
     */
    public void launch(FeActionSource source) throws IOException, InterruptedException {
        if (!Files.isRegularFile(updaterJar)) {
            throw new IOException("No updater found at " + updaterJar);
        }
        Loggers.updaterLogger.info("Starting the updater from {}", FeActionSource.serialize(source));
        Process process = new ProcessBuilder(java.toString(), "-jar", updaterJar.toString(),
                FeActionSource.serialize(source))
                .directory(updaterJar.getParent().toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        if (process.waitFor(START_CHECK_SECONDS, TimeUnit.SECONDS) && process.exitValue() != 0) {
            throw new IOException("The updater ended with status " + process.exitValue());
        }
    }
}
