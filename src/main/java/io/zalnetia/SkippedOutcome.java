/*
 * Record with no components, so any two instances are equal; a permitted SyncOutcome.
 */
package io.zalnetia;

public record SkippedOutcome() implements SyncOutcome {
}
