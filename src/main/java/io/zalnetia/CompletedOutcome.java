/*
 * Record with no components, so any two instances are equal; one of the three permitted sync
 * outcomes.
 */
package io.zalnetia;

public record CompletedOutcome() implements SyncOutcome {
}
