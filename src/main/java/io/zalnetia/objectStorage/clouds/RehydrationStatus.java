package io.zalnetia.objectStorage.clouds;

import java.time.Instant;
import java.util.Objects;

/**
 * Rehydration state of a stored object, with the instant the rehydrated copy expires. The instant
 * is set for COMPLETED and null otherwise.
 */
public final class RehydrationStatus {

    private final RehydrationState state;
    private final Instant timestamp;

    public RehydrationStatus(RehydrationState state, Instant timestamp) {
        this.state = Objects.requireNonNull(state);
        this.timestamp = timestamp;
    }

    public RehydrationState getState() {
        return state;
    }

    public RehydrationState getStatus() {
        return state;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public Instant getExpiry() {
        return timestamp;
    }

    public Instant getExpiryDate() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RehydrationStatus other && state == other.state && Objects.equals(timestamp, other.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, timestamp);
    }

    @Override
    public String toString() {
        return state + (timestamp == null ? "" : " until " + timestamp);
    }
}
