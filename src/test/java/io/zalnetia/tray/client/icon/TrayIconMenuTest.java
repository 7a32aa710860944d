package io.zalnetia.tray.client.icon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.zalnetia.TIStatusReply;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.lanrivia.appindicator.NativeLibUtilities;

/** The tray icon and its menu on Linux, through AppIndicator and GTK; needs a display, e.g. Xvfb. */
class TrayIconMenuTest {
    static {
        System.setProperty("zalnetia.junit_test", "true");
    }

    @Test
    void statusUpdatesRebuildTheIndicatorUntilClosed() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null && NativeLibUtilities.isLoadedNativeLib(), "no display or AppIndicator");
        var icon = ZalnetiaTrayIcon.create((entry, data) -> { });
        icon.show();
        icon.update(new TIStatusReply(false, true, false, false, false, false, null));
        icon.update(new TIStatusReply(true, true, false, true, true, false, null));
        Thread.sleep(300);
        var field = ZalnetiaTrayIcon.class.getDeclaredField("systemIcon");
        field.setAccessible(true);
        var systemIcon = (io.zalnetia.tray.client.icon.system.ISystemTrayIcon) field.get(icon);
        assertTrue(systemIcon.isActive());
        // GTK leaves SIGPIPE ignored, which libfuse sets to the default at unmount: the JVM's handler is back.
        String sigIgn = Files.readAllLines(Path.of("/proc/self/status")).stream()
                .filter(l -> l.startsWith("SigIgn:")).findFirst().orElseThrow();
        assertEquals(0, Long.parseLong(sigIgn.substring(7).trim(), 16) & (1L << 12), sigIgn);
        icon.close();
        assertFalse(systemIcon.isActive());
    }
}
