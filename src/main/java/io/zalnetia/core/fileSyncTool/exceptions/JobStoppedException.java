/*
 * Unchecked signal that a job was stopped, tagged with an Origin saying why. The static helpers
 * read that Origin from a CompletableFuture, and throwIfDone lets a loop poll the future and throw
 * once it has completed.
 */
package io.zalnetia.core.fileSyncTool.exceptions;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public class JobStoppedException extends RuntimeException {

    public enum Origin {
        USER_CANCELLATION(true, "user-cancellation"),
        SHUTDOWN_CANCELLATION(true, "shutdown-cancellation"),
        ASYNC_TASK_EXIT(false, "async-task-exit"),
        UNKNOWN_INTERRUPTION(false, "unknown-interruption");
        private final boolean isCancellation;
        private final String description;

        Origin(boolean isCancellation, String text) {
            this.isCancellation = isCancellation;
            this.description = Objects.requireNonNull(text);
        }

        public boolean isCancellation() {
            return this.isCancellation;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public static void throwIfDone(CompletableFuture<Origin> future) throws JobStoppedException {
        if (future.isDone()) {
            // A future completed with null fails in the constructor's requireNonNull instead.
            throw new JobStoppedException(future.resultNow());
        }
    }

    /**
     * Unlike fromFuture, this needs a future that has already completed normally; resultNow throws
     * IllegalStateException if it is pending, failed or cancelled.
     */
    public static JobStoppedException fromCompleted(CompletableFuture<Origin> future) {
        return new JobStoppedException(future.resultNow());
    }

    /**
     * Falls back to UNKNOWN_INTERRUPTION while the future is still pending, so callers need not
     * check completion first.
     */
    public static JobStoppedException fromFuture(CompletableFuture<Origin> future) {
        if (future.isDone()) {
            return new JobStoppedException(future.resultNow());
        }
        return new JobStoppedException(Origin.UNKNOWN_INTERRUPTION);
    }

    private final Origin origin;

    public JobStoppedException(Origin origin) {
        this.origin = Objects.requireNonNull(origin);
    }

    public Origin getOrigin() {
        return this.origin;
    }
}
