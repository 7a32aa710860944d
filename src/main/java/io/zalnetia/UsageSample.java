package io.zalnetia;

import java.time.Instant;

/**
 * The value of one analytics series in one flush slot. A flagged sample carries the flag bit of
 * its stored point.
 */
public final class UsageSample {
    private final Instant timestamp;
    private final long value;
    private final boolean flagged;

    public UsageSample(Instant timestamp, long value, boolean flagged) {
        this.timestamp = timestamp;
        this.value = value;
        this.flagged = flagged;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public long getValue() {
        return value;
    }

    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public String toString() {
        return timestamp + "=" + value + (flagged ? "*" : "");
    }
}
