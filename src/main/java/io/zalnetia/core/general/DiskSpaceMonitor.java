/*
 * Checks usable space on the file store holding the local data directory and throws an IOException
 * below 1 GB. A low-space notification goes to the registered listener at most once until space
 * climbs back to 20 GB, so the two thresholds give hysteresis.
 */
package io.zalnetia.core.general;

import io.zalnetia.NotificationSender;
import io.zalnetia.ZalnetiaException;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.structs.TimedLongCache;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static io.zalnetia.common.Loggers.systemLogger;

public class DiskSpaceMonitor {

    private static final long lowSpaceBytes = 1073741824L; // 1 GB
    private static final long recoverySpaceBytes = 21474836480L; // 20 GB

    private static final TimedLongCache usableSpaceCache = new TimedLongCache(Duration.ofMinutes(1L));
    private static final AtomicBoolean notified = new AtomicBoolean(false);

    private static volatile NotificationSender listener;

    public static void setListener(NotificationSender listener) {
        DiskSpaceMonitor.listener = listener;
    }

    public static String getDataRoot() {
        return AppDirs.getLocalDir().getRoot().toString();
    }

    public static void checkFreeSpace() throws IOException {
        // If the file store cannot be queried, Long.MAX_VALUE lets the check pass instead of
        // blocking all work.
        long usableSpace = usableSpaceCache.getOrLoad(() -> {
            try {
                return Files.getFileStore(AppDirs.getLocalDir()).getUsableSpace();
            } catch (IOException ex) {
                systemLogger.error("Failed to get program data disk usable space", ex);
                return Long.MAX_VALUE;
            }
        });
        if (usableSpace < lowSpaceBytes) {
            // Dropping the cached value makes the next call query the disk again, so freed space
            // is noticed without waiting out the cache.
            usableSpaceCache.invalidate();
            sendLowSpaceNotification();
            throw new IOException(String.format(
                "Drive %s does not have enough free space. The Storage Agent cannot operate. Please free up disk space!",
                AppDirs.getLocalDir().getRoot().toString()));
        }
        // Between the two thresholds the flag keeps its value: after a warning at 0.5 GB,
        // recovering to 5 GB sends nothing new, while reaching 20 GB lets the next drop warn
        // again.
        if (usableSpace >= recoverySpaceBytes) {
            notified.set(false);
        }
    }

    private static void sendLowSpaceNotification() {
        NotificationSender currentListener = listener;
        if (currentListener != null && notified.compareAndSet(false, true)) {
            try {
                currentListener.sendLowDiskSpace(getDataRoot(), lowSpaceBytes);
            } catch (ZalnetiaException e) {
                notified.set(false);
                systemLogger.error("Cannot send low disk space notification", e);
            }
        }
    }
}
