/*
 * Sends a lock request carrying the lock id, owner id and public key to every cloud, and reports
 * OK once cloud count minus fault tolerance clouds have answered with success. Answers are
 * recorded under the operation's monitor and ignored after cancellation or when they belong to an
 * older attempt. When enough answers are in but the threshold is not yet met, a 15-second timer
 * counts the missing answer as a timeout, so a silent cloud still drives the operation to a retry
 * or to ERROR.
 */
package io.zalnetia;

import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.ConnectionFactory;
import io.zalnetia.objectStorage.client.DataUnit;
import io.zalnetia.objectStorage.client.ObjectStorageCodec;
import io.zalnetia.objectStorage.client.ObjectStorageOperationType;
import io.zalnetia.objectStorage.client.OperationContext;
import io.zalnetia.objectStorage.client.Result;
import io.zalnetia.objectStorage.client.ResultCallback;
import io.zalnetia.objectStorage.client.StorageOperation;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;

import java.security.PublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class LockOperation extends StorageOperation {
    /**
     * The lock id, owner id and key are passed unchanged to each LockCloudOperation on every
     * attempt.
     */
    private final long lockId;
    private final String ownerId;
    private final PublicKey publicKey;

    /**
     * Cloud count minus fault tolerance, for example 4 - 1 = 3, recomputed on each execute.
     */
    private int successThreshold;

    public LockOperation(DataUnit metadata, ResultCallback target, OperationContext context,
                         CloudProxyManager proxyManager, long lockId, String ownerId, PublicKey publicKey) {
        super(metadata, 1, target, context, proxyManager);

        this.lockId = lockId;
        this.ownerId = ownerId;
        this.publicKey = publicKey;
    }

    @Override
    public ObjectStorageOperationType getOperationType() {
        return ObjectStorageOperationType.LOCK;
    }

    @Override
    protected void execute() throws InterruptedException {
        sentCount = settings.getCloudCount();
        successThreshold = settings.getCloudCount() - settings.getFaultTolerance();

        var clouds = settings.getClouds();
        List operations = new ArrayList<>(settings.getCloudCount());

        for (int i = 0; i < clouds.length; i++) {
            var cloud = clouds[i];
            var cloudDestination = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, cloud.getId(), cloud.getDriverId());
            LockManager cloudDestinationProxy = null;
            if (settings.getProxyCloud() != null && settings.getProxyCloud().getIndex() == i) {
                cloudDestinationProxy = ConnectionFactory.getOrCreate(cloudsByName, proxyManager, settings.getProxyCloud().getId(), settings.getProxyCloud().getDriverId());
            }
            operations.add(new LockCloudOperation(this, cloudDestination, cloudDestinationProxy, i, retryState.getAttempt(),
                                    lockId, ownerId, publicKey));
        }

        restart(operations);
    }

    @Override
    protected void executeOn(StorageResponse response, int attempt) throws InterruptedException {
        synchronized (this) {
            // Checked first so that answers from a superseded attempt, or answers arriving after
            // the result went out, change no counters.
            if (cancelled || attempt != retryState.getAttempt()) {
                return;
            }

            // successCount counts all recorded answers and indexes messages; failureCount counts
            // the successful ones and is what meets the threshold.
            messages[successCount] = response;
            ++successCount;

            if (response.isSuccess()) {
                ++failureCount;
            }

            if (response.isTimedOut() || response.isError() || response.isUnreachable()) {
                ++timeoutCount;
            }

            // Exact equality is enough because failureCount rises one at a time and the operation
            // is cancelled as soon as it matches.
            if (successThreshold == failureCount) {
                ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.OK), callbackExecutor);
                markCancelled(true);
                return;
            }

            // Both branches end handling of this answer, so the timer below is not armed once a
            // retry has started or ERROR was sent.
            if (timeoutCount > settings.getFaultTolerance() || successCount == settings.getCloudCount()) {
                if (!tryRetry()) {
                    ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
                    markCancelled(false);
                }
                return;
            }

            // Example with four clouds and tolerance one: after three answers with only two
            // successes, the timer is armed to wait for the fourth.
            if (successCount >= successThreshold) {
                scheduleTimeout();
            }
        }
    }

    private void scheduleTimeout() {
        // Cancelling the previous task keeps a single pending timeout, restarting the 15-second
        // wait on each qualifying answer.
        if (retryTask != null) {
            retryTask.cancel();
        }

        retryTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // This runs on the timer thread, so it takes the same monitor as executeOn
                    // before touching counters.
                    synchronized (LockOperation.this) {
                        if (cancelled) {
                            return;
                        }

                        // The absent answer is counted as one recorded, timed-out response without
                        // adding anything to messages, and then the same retry-or-ERROR test as in
                        // executeOn is applied.
                        ++successCount;
                        ++timeoutCount;
                        if (timeoutCount > settings.getFaultTolerance() || successCount == settings.getCloudCount()) {
                            if (!tryRetry()) {
                                ObjectStorageCodec.runCallback(getOperationType(), target, new Result(Result.Type.ERROR), callbackExecutor);
                                markCancelled(false);
                            }
                        }
                    }
                } catch (InterruptedException ex) {}
            }
        };

        try {
            // An IllegalStateException from Timer.schedule, for example when the timer has been
            // cancelled, is swallowed and leaves no timeout scheduled.
            timer.schedule(retryTask, Duration.ofSeconds(15).toMillis());
        } catch (IllegalStateException ex) {}
    }
}
