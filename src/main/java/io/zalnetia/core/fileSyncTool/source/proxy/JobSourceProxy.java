/*
 * Holds the proxy settings chosen for a job's source together with an outcome, plus a one-time
 * ready latch. Tasks passed to runWhenReady are queued until signalReady fires, then run once, and
 * tasks added later run straight away. The latch flag and the listener queue are shared between
 * threads and guarded by one private lock.
 */
package io.zalnetia.core.fileSyncTool.source.proxy;

import io.zalnetia.CompletedOutcome;
import io.zalnetia.SyncOutcome;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.JobSourceProxySettings;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.UseGlobalSettings;
import io.zalnetia.core.fileSyncTool.source.proxy.settings.UseSpecificSettings;
import io.zalnetia.objectStorage.proxy.ProxySettings;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class JobSourceProxy {
    
    private final ProxySettings proxySettings;
    private final SyncOutcome outcome;
    
    private final Object lock;
    /**
     * Insertion-ordered, so queued tasks run in the order they were first added; adding the same
     * Runnable instance twice queues it once.
     */
    private final Set<Runnable> readyListeners;
    private boolean ready;

    /**
     * The sealed settings type makes this switch exhaustive without a default: global settings
     * reuse the given source proxy settings, and specific settings resolve their own config.
     */
    public static JobSourceProxy create(JobSourceProxySettings proxySettings, ProxySettings source) {
        return switch (proxySettings) {
            case UseGlobalSettings global -> new JobSourceProxy(source, new CompletedOutcome());
            case UseSpecificSettings specific -> new JobSourceProxy(specific.getConfig().resolve(), new CompletedOutcome());
        };
    }

    // package-private constructor
    JobSourceProxy(ProxySettings proxySettings, SyncOutcome outcome) {
        this.proxySettings = Objects.requireNonNull(proxySettings);
        this.outcome = Objects.requireNonNull(outcome);
        this.lock = new Object();
        this.readyListeners = new LinkedHashSet<>();
        this.ready = false;
    }
    
    public ProxySettings getProxySettings() {
        return this.proxySettings;
    }
    
    /**
     * The check and the enqueue happen under the lock, so a task cannot be queued after
     * signalReady has drained the set and then be left unrun. Once ready, the task runs on the
     * caller's thread.
     */
    public void runWhenReady(Runnable onReadyTask) {
        synchronized (lock) {
            if (this.ready)
                onReadyTask.run();
            else
                this.readyListeners.add(onReadyTask);
        }
    }

    // package-private getter
    SyncOutcome getOutcome() {
        return this.outcome;
    }

    // package-private
    void signalReady() {
        // Only the first call has an effect. Queued tasks run on the signalling thread while the
        // lock is held, so a concurrent runWhenReady waits until they finish.
        synchronized (lock) {
            if (!ready) {
                this.ready = true;
                readyListeners.forEach(Runnable::run);
                readyListeners.clear();
            }
        }
    }

}
