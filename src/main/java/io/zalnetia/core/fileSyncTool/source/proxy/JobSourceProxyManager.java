package io.zalnetia.core.fileSyncTool.source.proxy;

import io.zalnetia.CompletedOutcome;
import io.zalnetia.objectStorage.proxy.ProxySettings;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The proxy each job source connects through: the source's own proxy when one is set, else the
 * default (global) proxy.
 */
public final class JobSourceProxyManager {
    private final Map<String, ProxySettings> sourceProxies;
    private volatile ProxySettings defaultProxy;

    public JobSourceProxyManager(ProxySettings defaultProxy) {
        this.defaultProxy = Objects.requireNonNull(defaultProxy);
        this.sourceProxies = new ConcurrentHashMap<>();
    }

    public void setDefaultProxy(ProxySettings proxy) {
        this.defaultProxy = Objects.requireNonNull(proxy);
    }

    /**
     * A null proxy makes the source use the default proxy again.
     */
    public void setProxy(String sourceId, ProxySettings proxy) {
        if (proxy == null)
            sourceProxies.remove(sourceId);
        else
            sourceProxies.put(sourceId, proxy);
    }

    public JobSourceProxy getProxy(String sourceId) {
        var proxy = new JobSourceProxy(sourceProxies.getOrDefault(sourceId, defaultProxy), new CompletedOutcome());
        proxy.signalReady();
        return proxy;
    }
}
