package org.lanrivia.appindicator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the AppIndicator library (Ayatana's, else the older Canonical one) once per JVM with
 * System.load, so that its symbols and those of GTK and GLib it pulls in are found through the
 * class loader's symbol lookup.
 */
public final class NativeLibUtilities {
    private static final String[] LIBRARY_NAMES = {
        "libayatana-appindicator3.so.1",
        "libappindicator3.so.1"
    };
    private static final String[] LIBRARY_DIRS = {
        "/usr/lib/x86_64-linux-gnu",
        "/usr/lib/aarch64-linux-gnu",
        "/usr/lib64",
        "/usr/lib",
        "/lib/x86_64-linux-gnu",
        "/lib/aarch64-linux-gnu"
    };

    private static final boolean loaded = load();

    private NativeLibUtilities() {
    }

    public static boolean isLoadedNativeLib() {
        return loaded;
    }

    private static boolean load() {
        List<String> dirs = new ArrayList<>();
        String libraryPath = System.getProperty("java.library.path");
        if (libraryPath != null && !libraryPath.isEmpty()) {
            dirs.addAll(List.of(libraryPath.split(File.pathSeparator)));
        }
        dirs.addAll(List.of(LIBRARY_DIRS));
        for (String name : LIBRARY_NAMES) {
            for (String dir : dirs) {
                Path library = Path.of(dir, name);
                if (Files.isRegularFile(library)) {
                    try {
                        System.load(library.toString());
                        return true;
                    } catch (UnsatisfiedLinkError ignored) {
                        // try the next candidate
                    }
                }
            }
        }
        return false;
    }
}
