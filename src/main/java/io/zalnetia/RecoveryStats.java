package io.zalnetia;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of one cache recovery scan. The scan runs in parallel, so every counter is atomic.
 * Registered files and bytes are the blocks queued again for upload.
 */
public final class RecoveryStats {
    private final AtomicLong files = new AtomicLong();
    private final AtomicLong bytes = new AtomicLong();
    private final AtomicLong failedFiles = new AtomicLong();
    private final AtomicLong registeredFiles = new AtomicLong();
    private final AtomicLong registeredBytes = new AtomicLong();
    private final AtomicBoolean errorFlag = new AtomicBoolean();

    private RecoveryStats() {
    }

    public static RecoveryStats create() {
        return new RecoveryStats();
    }

    public AtomicLong getFiles() {
        return files;
    }

    public AtomicLong getBytes() {
        return bytes;
    }

    public AtomicLong getFailedFiles() {
        return failedFiles;
    }

    public AtomicLong getRegisteredFiles() {
        return registeredFiles;
    }

    public AtomicLong getRegisteredBytes() {
        return registeredBytes;
    }

    public AtomicBoolean getErrorFlag() {
        return errorFlag;
    }

    @Override
    public String toString() {
        return "files=" + files + ", bytes=" + bytes + ", failed=" + failedFiles + ", queued files="
                + registeredFiles + ", queued bytes=" + registeredBytes + ", errors=" + errorFlag;
    }
}
