package io.zalnetia.core.directoryService.cloudLock;

import io.zalnetia.ConnectionMonitor;
import io.zalnetia.NoLockAvailableException;
import io.zalnetia.StorageAccessor;
import io.zalnetia.TimerScheduler;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.objectStorage.client.Result;

import java.util.Objects;
import java.util.TimerTask;

/**
 * Central manager for all logic that runs under local cloud lock.
 * All required synchronization is embedded in it.
 */
public final class CloudLockManager {

    /**
     * Called only when this call had to obtain the cloud lock itself; if it throws, that cloud
     * lock is released again and the updater's own exception E reaches the caller.
     */
    @FunctionalInterface
    public interface NamespaceUpdater<E extends Exception> {
        void updateNS(DirectoryNamespace namespace, LockType lockType) throws NoLockAvailableException, E;
    }

    private final StorageAccessor cloudClient;
    private final TimerScheduler scheduler;

    public CloudLockManager(final StorageAccessor cloudClient, final TimerScheduler t) {
        this.cloudClient = Objects.requireNonNull(cloudClient);
        this.scheduler = Objects.requireNonNull(t);
    }

    /**
     * Acquires (or reuses) a cloud lock for the namespace and runs a sync operation under lock.
     *
     * @param namespace the namespace to lock
     * @param lockType  the type of lock
     * @param u         operation to execute under lock, may be null
     * @return {@code true} if the previous sync-lock flag was set (i.e., re-entrant sync lock)
     * @throws NoLockAvailableException if the cloud lock could not be acquired
     */
    public <E extends Exception> boolean lockSync(final DirectoryNamespace namespace, final LockType lockType,
            final NamespaceUpdater<E> u) throws NoLockAvailableException, E {

        // we need to have some sort of lock - sync or async!
        boolean acquired;

        // i, convert namespace to LockState
        LockState locked = namespace.getLock(lockType);

        // ii. now start synchronizing
        boolean allow = false;
        // Synchronizing on the namespace's LockState makes the flag check and the cloud request
        // atomic with unlock and renew for the same lock.
        synchronized (locked) {

            // Read before tryAcquireSync so the return value tells the caller whether it
            // re-entered an already held sync lock.
            allow = locked.getSyncFlag().get();

            // try to set flag - if so, then eventual lock is already set
            acquired = locked.tryAcquireSync();
            // Only the sync flag decides this, so a held async lock does not spare the cloud
            // request.
            if (!acquired) {
                try {
                    this.acquireLock(namespace, lockType);
                } catch (Throwable th) {
                    // Undo the flag so a failed acquisition does not leave the namespace looking
                    // locked.
                    locked.releaseSync();
                    throw th;
                }
            }
        }

        // The updater runs outside the monitor, so unlock and renew on this lock are not blocked
        // while it works.
        if (!acquired) {
            try {
                this.updateWithRollback(namespace, lockType, u);
            } catch (Throwable th) {
                // updateWithRollback has already released the cloud lock; this clears the local
                // flag to match.
                locked.releaseSync();
                throw th;
            }

        }

        // The previous flag value, not whether a cloud lock was newly obtained.
        return allow;
    }

    public void unlockSync(final DirectoryNamespace namespace, final LockType lockType) {

        LockState locked = namespace.getLock(lockType);

        synchronized (locked) {

            // i. let's unlock the sync part, if we have to release the whole thing
            boolean release = locked.releaseSync();
            // Release the cloud lock only if this call actually cleared the flag and the other
            // flag is not held, so a repeated unlock does nothing.
            if (release && !locked.isHeld()) {

                // ii. bump generation FIRST so any in-flight renew from THIS lock is fenced off
                locked.advanceGeneration();

                // iii. in this case, let's unlock the whole thing
                this.releaseCloudLock(namespace.getNamespaceId(), lockType);
            }
        }
    }

    /**
     * Similar to sync-lock, let's acquire (or reuse) the lock.
     */
    public <E extends Exception> boolean lockAsync(final DirectoryNamespace namespace, final LockType lockType,
            final NamespaceUpdater<E> u) throws NoLockAvailableException, E {

        // we need to have some sort of lock - sync or async!
        boolean acquired;

        // i, convert namespace to LockState
        LockState locked = namespace.getLock(lockType);

        // ii. now start synchronizing
        boolean allow = false;
        // Same flow as lockSync but on the independent async flag; either flag being newly set
        // triggers a cloud request.
        synchronized (locked) {

            allow = locked.getAsyncFlag().get();

            acquired = locked.tryAcquireAsync();
            if (!acquired) {
                try {
                    this.acquireLock(namespace, lockType);
                } catch (Throwable th) {
                    locked.releaseAsync();
                    throw th;
                }
            }

        }

        if (!acquired) {
            try {
                this.updateWithRollback(namespace, lockType, u);
            } catch (Throwable th) {
                locked.releaseAsync();
                throw th;
            }
        }

        return allow;
    }

    public void unlockAsync(final DirectoryNamespace namespace, final LockType lockType) {

        LockState locked = namespace.getLock(lockType);
        synchronized (locked) {

            // i. let's unlock the async part, if we have to release the whole thing
            boolean release = locked.releaseAsync();
            // Same rule as unlockSync: the cloud lock goes only when neither flag remains held.
            if (release && !locked.isHeld()) {

                // ii. bump generation FIRST so any in-flight renew from THIS lock is fenced off
                locked.advanceGeneration();

                // iii. in this case, let's unlock the whole thing
                this.releaseCloudLock(namespace.getNamespaceId(), lockType);
            }

        }
    }

    /**
     * A renewal is scheduled only after the cloud grants the lock; a refusal leaves nothing
     * scheduled.
     */
    private void acquireLock(final DirectoryNamespace namespace, final LockType lockType)
            throws NoLockAvailableException {

        if (!this.requestCloudLock(namespace.getNamespaceId(), lockType)) {
            throw new NoLockAvailableException();
        }
        try {
            this.scheduleRenewal(namespace, lockType);
        } catch (IllegalStateException e) {
            this.releaseUnlessShared(namespace, lockType);
            throw new NoLockAvailableException(e);
        }
    }

    private void releaseUnlessShared(final DirectoryNamespace namespace, final LockType lockType) {
        LockState locked = namespace.getLock(lockType);
        synchronized (locked) {
            if (!(locked.getSyncFlag().get() && locked.getAsyncFlag().get())) {
                this.releaseCloudLock(namespace.getNamespaceId(), lockType);
            }
        }
    }

    /**
     * On any failure the cloud lock is released unless both flags hold it, release errors are attached as suppressed, and
     * the original error is rethrown; local flags are left to the caller.
     */
    private <E extends Exception> void updateWithRollback(final DirectoryNamespace namespace, final LockType lockType,
                                    final NamespaceUpdater<E> u) throws NoLockAvailableException, E {

        try {
            if (u != null) {
                u.updateNS(namespace, lockType);
            }
        } catch (Throwable th) {
            try {
                this.releaseUnlessShared(namespace, lockType);
            } catch (Throwable suppressed) {
                th.addSuppressed(suppressed);
            }
            throw th;
        }
    }

    /**
     * At most one renew task is pending per LockState: nextGeneration cancels the previous one and
     * the generation check fences any that already started.
     */
    private void scheduleRenewal(final DirectoryNamespace namespace, final LockType lockType) {

        LockState locked = namespace.getLock(lockType);

        // purge old task, to make sure it won't interfere
        try {
            // A failed purge is ignored; the generation check below still keeps old tasks from
            // acting.
            scheduler.purgeTimer();
        } catch (final IllegalStateException ignored) {
        }

        // ii. capture this acquisition's generation. if the lock is later released and re-acquired,
        //     the generation will have advanced and this renew will be fenced off.
        final long gen = locked.nextGeneration();

        // iii. reschedule the whole thing
        try {
            // Renews at half the lease, e.g. METADATA lasts 60000 ms, so renewal runs after 30000
            // ms.
            final long renewIntervalMillis = Math.round(LockTimeouts.getDuration(lockType) * 0.5);
            TimerTask timerTask = scheduler.scheduleOnce(() -> renewLease(namespace, lockType, gen), renewIntervalMillis);
            locked.setRenewTask(timerTask);
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    /**
     * Runs on the timer thread and re-arms itself through scheduleRenewal after each successful
     * renew.
     */
    private void renewLease(final DirectoryNamespace namespace, final LockType lockType, final long gen) {

        final String namespaceId = namespace.getNamespaceId();

        final LockState locked = namespace.getLock(lockType);

        // ii. now start synchronizing
        synchronized (locked) {

            // Fence check: if the lock has been cleared or re-armed with a new generation
            // since this renew was scheduled, this task is stale and must self-terminate.
            if (!locked.isCurrentGeneration(gen)) {
                Loggers.systemLogger.debug("\t-- ON_LOCK_RELEASE :: [{}] stale renew ignored | {}", namespaceId, lockType);
                return;
            }

            Loggers.systemLogger.info("\t-- ON_LOCK_RELEASE :: [{}] - syncLock = {}, asyncLock = {} | {}", namespaceId, locked.getSyncFlag().get(), locked.getAsyncFlag().get(), lockType);

            // I. we still have lock - so we can attempt to renew
            if (locked.isHeld()) {

                Loggers.systemLogger.info("\t-- ON_LOCK_RELEASE :: RENEW | {}", lockType);

                boolean internet = ConnectionMonitor.isConnected();
                boolean lease = this.requestCloudLock(namespaceId, lockType);

                // A renew is attempted even when offline, but either failure drops the lock
                // locally.
                if (!internet || !lease) {

                    Loggers.systemLogger.info("\t-- ON_LOCK_RELEASE :: [{}] UNABLE TO RENEW LEASE! ::: INTERNET = [{}], LEASE = [{}]",
                            namespaceId, internet, lease);
                    Loggers.systemLogger.info("\t-- ON_LOCK_RELEASE :: UNLOCK [{}] | {}", namespaceId, lockType);

                    // Both flags are cleared without a cloud release call or generation bump, so
                    // the next lock call requests the cloud lock from scratch.
                    locked.clear();
                    return;
                }

                // Advances the generation and arms a new task carrying it, which makes this task's
                // generation stale.
                try {
                    this.scheduleRenewal(namespace, lockType);
                } catch (IllegalStateException e) {
                    locked.clear();
                }
            } // II. from now on, we know that we don't have the lock. terminate our thread.
            else {
                Loggers.systemLogger.info("\t-- ON_LOCK_RELEASE :: STOP RENEW THREAD! [{}] | {}", namespaceId, lockType);
            }
        }
    }

    private boolean requestCloudLock(final String namespaceId, final LockType lockType) {

        Loggers.systemLogger.info("[CLOUD-LOCK] Locking '{}' for '{}'...", lockType, namespaceId);
        // Each successful call, including a renew, asks for the full lease duration of the type.
        final Result result = this.cloudClient.lockSync(namespaceId, LockTimeouts.getDuration(lockType), lockType.asPrefix());
        if (result.isOk()) {
            Loggers.systemLogger.info("[CLOUD-LOCK] Acquired lock '{}' for '{}'", lockType, namespaceId);
        } else {
            Loggers.systemLogger.warn("[CLOUD-LOCK] Failed to lock '{}' for '{}'", lockType, namespaceId);
        }

        return result.isOk();
    }

    /**
     * A failed release is only logged and never thrown, so unlock callers cannot observe it.
     */
    private void releaseCloudLock(final String namespaceId, final LockType lockType) {

        Loggers.systemLogger.info("[CLOUD-LOCK] Unlocking '{}' for '{}'...", lockType, namespaceId);

        final Result result = this.cloudClient.unlockSync(namespaceId, lockType.asPrefix());
        if (result.isOk()) {
            Loggers.systemLogger.info("[CLOUD-LOCK] Unlocked '{}' for '{}'", lockType, namespaceId);
        } else {
            Loggers.systemLogger.warn("[CLOUD-LOCK] Failed to unlock '{}' for '{}'", lockType, namespaceId);
        }
    }

    /**
     * Reflects only the local flags, not the cloud state.
     */
    public boolean isLocked(final DirectoryNamespace namespace, final LockType lockType) {
        LockState locked = namespace.getLock(lockType);
        return locked.isHeld();
    }

    /**
     * Requests the cloud lock without setting local flags or scheduling renewal, so nothing renews
     * or releases it here.
     */
    public void lockRemote(final String namespaceId, final LockType lockType) throws NoLockAvailableException {
        if (!this.requestCloudLock(namespaceId, lockType)) {
            throw new NoLockAvailableException();
        }
    }
}
