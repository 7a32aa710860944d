/*
 * Checked exception that carries a flag, read through isRetryable, telling whether the failed
 * operation may be tried again.
 */
package io.zalnetia;

public class RetryableException extends Exception {
    private final boolean retryable;

    public RetryableException(boolean retryable) {
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
