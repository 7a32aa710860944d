package io.zalnetia;

/**
 * Outcome for an item that could not be synced; it carries the failure.
 */
public record FailedOutcome(Throwable failure) implements SyncOutcome {
}
