package io.zalnetia.objectStorage.proxy;

import io.zalnetia.EmptySelection;
import io.zalnetia.NonEmptySelection;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the proxy the cloud drivers use: one global proxy and optional per-volume overrides. Each
 * proxy is handed out as a {@link DeferredRunner}; when a proxy is replaced or removed its runner
 * is released, so the clients built through it are dropped and rebuilt with the new proxy.
 */
public class CloudProxyManager {

    private volatile DeferredRunner global;
    private final Map<String, DeferredRunner> volumes = new ConcurrentHashMap<>();

    public CloudProxyManager(ProxySettings globalProxy) {
        this.global = new DeferredRunner(orNone(globalProxy), new EmptySelection());
    }

    private static ProxySettings orNone(ProxySettings settings) {
        return settings == null ? ProxySettings.defaults() : settings;
    }

    /**
     * The global proxy's runner.
     */
    public DeferredRunner getProxy() {
        return global;
    }

    public DeferredRunner getDeferredRunner() {
        return getProxy();
    }

    public DeferredRunner currentProxy() {
        return getProxy();
    }

    /**
     * The runner of the volume's own proxy, or the global one when the volume has none.
     */
    public DeferredRunner proxyFor(String volume) {
        var runner = volume == null ? null : volumes.get(volume);
        return runner != null ? runner : global;
    }

    /**
     * Replacing the proxy with an equal one keeps the current runner and its clients.
     */
    public synchronized void setGlobalProxy(ProxySettings proxy) {
        var old = global;
        var settings = orNone(proxy);
        if (old.getContext().equals(settings)) {
            return;
        }
        global = new DeferredRunner(settings, new EmptySelection());
        old.release();
    }

    /**
     * A null proxy removes the volume's override, so it falls back to the global proxy.
     */
    public synchronized void setVolumeProxy(String volume, ProxySettings proxy) {
        Objects.requireNonNull(volume);
        var old = volumes.get(volume);
        if (proxy == null) {
            volumes.remove(volume);
        } else if (old != null && old.getContext().equals(proxy)) {
            return;
        } else {
            volumes.put(volume, new DeferredRunner(proxy, new NonEmptySelection(volume)));
        }
        if (old != null) {
            old.release();
        }
    }
}
