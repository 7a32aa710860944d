/*
 * Closed set of sync results: skipped, failed or completed.
 */
package io.zalnetia;

public sealed interface SyncOutcome permits SkippedOutcome, FailedOutcome,
		CompletedOutcome {
}
