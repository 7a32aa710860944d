/*
 * Carries what processing one block or aggregation request produced: a result, a request to handle
 * again later, or an error message with a retryable flag. The static factories are the only way to
 * build one, and each sets exactly one of these kinds. ofOutdated is an error that is never
 * retryable and is flagged apart, so callers can tell a superseded block from a real failure.
 */
package io.zalnetia;

import java.util.Objects;

/**
 * Outcome of block/aggregation processing: one of
 * - AggregationResult
 * - rescheduled task
 * - tagged failure: retryable or not
 */
public class AggregationOutcome {
    private final AggregationResult result;
    private final AggregationRequest request;
    private final boolean error;
    private final boolean retryable;
    /**
     * Null for results and requests; for errors it holds whatever the caller passed, which may be
     * null.
     */
    private final String message;
    private final boolean outdated;

    public static AggregationOutcome ofResult(AggregationResult result) {
        return new AggregationOutcome(Objects.requireNonNull(result), null, false, false, null, false);
    }
    public static AggregationOutcome ofRequest(AggregationRequest request) {
        return new AggregationOutcome(null, Objects.requireNonNull(request), false, false, null, false);
    }
    /**
     * Result and request stay null, so callers must check isError before reading either.
     */
    public static AggregationOutcome ofError(boolean retryable, String message) {
        return new AggregationOutcome(null, null, true, retryable, message, false);
    }
    /** A block version a later version of the same block replaces: dropped as a non-retryable error, not the file's upload failing. */
    public static AggregationOutcome ofOutdated(String message) {
        return new AggregationOutcome(null, null, true, false, message, true);
    }

    private AggregationOutcome(final AggregationResult result, final AggregationRequest request, boolean error, boolean retryable, final String message, boolean outdated) {
        this.result = result;
        this.request = request;
        this.error = error;
        this.retryable = retryable;
        this.message = message;
        this.outdated = outdated;
    }

    public AggregationResult getResult() {
        return result;
    }

    public boolean isError() {
        return error;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public boolean isOutdated() {
        return outdated;
    }

    public String getMessage() {
        return message;
    }

    public AggregationRequest getRequest() {
        return request;
    }
}
