/*
 * Caches a connection state per source id and keeps one probe chain per tracked source on a
 * four-thread scheduler. updateConnectionState records the reported state and probes at once; each
 * probe opens and configures a session, rewrites the cached state from the outcome and schedules
 * the next probe 30 seconds later. A chain continues only while the source's state entry exists
 * and its future is still the registered one, so forgetSource, shutdown or a newer update ends it.
 * Untracked sources read as UNKNOWN.
 */
package io.zalnetia.core.fileSyncTool;

import io.zalnetia.SessionOption;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.fileSyncTool.exceptions.SourceConnectionException;
import io.zalnetia.core.fileSyncTool.source.JobSource;
import io.zalnetia.core.fileSyncTool.source.JobSourceConnectionState;
import io.zalnetia.core.general.FileSystemCore;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

// responsible for tracking connected sources
final class SourceConnectionTracker {

    private static final int poolSize = 4;

    private static final AtomicLong threadIds = new AtomicLong(1);

    private static final long probeIntervalSeconds = 30;

    private final FileSystemCore fileSystemCore;

    private final ScheduledExecutorService scheduler;

    /**
     * Source id to last known state; only updateConnectionState adds entries, while probes only
     * overwrite existing ones.
     */
    private final ConcurrentMap<String, JobSourceConnectionState> connectionStates;

    /**
     * Source id to its pending or running probe; this map's monitor also orders scheduling against
     * a probe reading its own future.
     */
    private final ConcurrentMap<String, ScheduledFuture<?>> probeFutures;

    SourceConnectionTracker(FileSystemCore fileSystemCore) {
        this.fileSystemCore = Objects.requireNonNull(fileSystemCore);
        this.scheduler = createScheduler();
        this.connectionStates = new ConcurrentHashMap<>();
        this.probeFutures = new ConcurrentHashMap<>();
    }

    private static ScheduledExecutorService createScheduler() {
        var scheduler = new ScheduledThreadPoolExecutor(poolSize, runnable ->
                new Thread(runnable, "FSyncSourceConnTracker-" + threadIds.getAndIncrement()),
                new ThreadPoolExecutor.DiscardPolicy());
        // After shutdown, pending probes are dropped and later schedule calls are discarded.
        scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        return scheduler;
    }

    // gets source cached state
    JobSourceConnectionState getConnectionState(JobSource source) {
        // Sources never updated, or already forgotten, read as UNKNOWN.
        return connectionStates.getOrDefault(source.getId(), JobSourceConnectionState.UNKNOWN);
    }

    // update cached source state and probe the source right away
    void updateConnectionState(JobSource source, boolean connected) {
        var sourceId = source.getId();
        // Cancelling without interrupting, then scheduling with delay 0, replaces any older chain;
        // the older probe finds a different future and stops.
        cancelProbe(sourceId);
        connectionStates.put(sourceId, connected ? JobSourceConnectionState.CONNECTED : JobSourceConnectionState.DISCONNECTED);
        scheduleProbe(sourceId, source, 0);
    }

    // stops tracking a source
    void forgetSource(JobSource source) {
        var sourceId = source.getId();
        connectionStates.remove(sourceId);
        cancelProbe(sourceId);
    }

    // shuts down source connection tracker queue
    void shutdown() {
        scheduler.shutdown();
        // Clearing the states also makes a probe that is already running end its chain at its
        // containsKey check.
        probeFutures.clear();
        connectionStates.clear();
    }

    // schedule probe
    private void scheduleProbe(String sourceId, JobSource source, long delaySeconds) {
        // Schedule and put happen under one monitor, so a zero-delay probe reading its future in
        // runProbe waits until the put is done and gets its own future.
        synchronized (probeFutures) {
            var future = scheduler.schedule(() -> runProbe(sourceId, source), delaySeconds, TimeUnit.SECONDS);
            probeFutures.put(sourceId, future);
        }
    }

    // cancel probe
    private void cancelProbe(String sourceId) {
        var future = probeFutures.remove(sourceId);
        if (future != null) {
            future.cancel(false);
        }
    }

    // run probe, then reschedule it while the source is still tracked
    private void runProbe(String sourceId, JobSource source) {
        ScheduledFuture<?> ownFuture;
        synchronized (probeFutures) {
            ownFuture = probeFutures.get(sourceId);
        }
        try (var session = source.createSession(fileSystemCore, new SessionOption[0])) {
            source.configureSession(session);
            // computeIfPresent keeps a probe that finishes after forgetSource from bringing the
            // entry back; success is logged only on a change from another state.
            connectionStates.computeIfPresent(sourceId, (s, state) -> {
                if (state.getType() != JobSourceConnectionState.Type.CONNECTED) {
                    Loggers.systemLogger.info("FILE-SYNC: source '{}' ({}) connection probe succeeded", source.getName(), sourceId);
                }
                return JobSourceConnectionState.CONNECTED;
            });
        } catch (SourceConnectionException ex) {
            // Every failure is logged and stored as ERROR with the exception's detail.
            connectionStates.computeIfPresent(sourceId, (s, state) -> {
                Loggers.systemLogger.warn("FILE-SYNC: source '{}' ({}) connection probe failed: {}", source.getName(), sourceId, ex.getDetail());
                return new JobSourceConnectionState(JobSourceConnectionState.Type.ERROR, ex.getDetail());
            });
        } catch (Throwable t) {
            // Any other Throwable is stored as ERROR with a fixed message, so a failed probe still
            // reaches the rescheduling step.
            connectionStates.computeIfPresent(sourceId, (s, state) -> {
                Loggers.systemLogger.error("FILE-SYNC: source '{}' ({}) connection probe failed with internal error", source.getName(), sourceId, t);
                return new JobSourceConnectionState(JobSourceConnectionState.Type.ERROR,
                        "Internal error !! Something went wrong");
            });
        }

        // The chain ends once forgetSource or shutdown has removed the entry, or once
        // updateConnectionState has replaced this probe with a new one.
        synchronized (probeFutures) {
            if (connectionStates.containsKey(sourceId) && probeFutures.get(sourceId) == ownFuture) {
                scheduleProbe(sourceId, source, probeIntervalSeconds);
            }
        }
    }
}
