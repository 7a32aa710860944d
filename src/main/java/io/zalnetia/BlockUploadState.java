package io.zalnetia;

import java.time.Instant;

/**
 * Upload state of one block version of a file: obsolete once a newer version or a delete has
 * replaced it, and the time the block was written.
 */
public final class BlockUploadState {
    private final boolean obsolete;
    private final Instant timestamp;

    public BlockUploadState(boolean obsolete, Instant timestamp) {
        this.obsolete = obsolete;
        this.timestamp = timestamp;
    }

    public boolean isObsolete() {
        return obsolete;
    }

    public Instant getTimestamp() {
        return timestamp;
    }
}
