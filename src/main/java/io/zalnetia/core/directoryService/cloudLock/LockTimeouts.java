/*
 * Gives each lock type the lease length, in milliseconds, that is sent with cloud lock requests;
 * the lock manager schedules renewal at half of it.
 */
package io.zalnetia.core.directoryService.cloudLock;

public class LockTimeouts {

    public final static int intervalMillis = 1 * 1000;

    public static long getDuration(final LockType lockType) {

        return switch (lockType) {
            case METADATA -> Math.round(1 * 60 * 1000);
            case TRASH_GC -> Math.round(60 * 60 * 1000);
            case METADATA_BEFORE_30_MIGRATION -> 1_000_000_000_000_000L;
        };
    }
}
