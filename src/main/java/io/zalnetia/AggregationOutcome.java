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
    private final String message;

    /**
     * Exactly one of result or request is non-null for a non-error outcome. An error outcome
     * carries neither.
     */
    public static AggregationOutcome ofResult(AggregationResult result) {
        return new AggregationOutcome(Objects.requireNonNull(result), null, false, false, null);
    }
    public static AggregationOutcome ofRequest(AggregationRequest request) {
        return new AggregationOutcome(null, Objects.requireNonNull(request), false, false, null);
    }
    /**
     * The message may be null, and retryable only has meaning when error is true.
     */
    public static AggregationOutcome ofError(boolean retryable, String message) {
        return new AggregationOutcome(null, null, true, retryable, message);
    }

    private AggregationOutcome(final AggregationResult result, final AggregationRequest request, boolean error, boolean retryable, final String message) {
        this.result = result;
        this.request = request;
        this.error = error;
        this.retryable = retryable;
        this.message = message;
    }

    /**
     * This is null unless the outcome was built by ofResult. Likewise, getRequest is null unless
     * it was built by ofRequest.
     */
    public AggregationResult getResult() {
        return result;
    }

    public boolean isError() {
        return error;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public String getMessage() {
        return message;
    }

    public AggregationRequest getRequest() {
        return request;
    }
}
