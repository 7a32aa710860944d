package io.zalnetia.objectStorage.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/** Volumes use their own proxy or the global one; a changed proxy drops the clients built with the old one. */
class CloudProxyManagerTest {

    @Test
    void volumeProxyOverridesTheGlobalOneUntilRemoved() {
        var manager = new CloudProxyManager(new ProxySettings("proxy", 3128, null, null));
        var global = manager.getProxy();
        var dropped = new AtomicBoolean();
        global.whenReady(() -> dropped.set(true));

        manager.setVolumeProxy("vol", new ProxySettings("other", 8080, "u", "p"));
        assertEquals("other", manager.proxyFor("vol").getContext().getHost());
        assertSame(global, manager.proxyFor("vol2"));

        manager.setGlobalProxy(new ProxySettings("proxy", 3128, null, null));
        assertFalse(dropped.get(), "an equal proxy keeps the clients");
        manager.setGlobalProxy(ProxySettings.defaults());
        assertTrue(dropped.get(), "a new proxy drops the clients of the old one");
        assertFalse(manager.getProxy().getContext().isEnabled());

        var volumeRunner = manager.proxyFor("vol");
        manager.setVolumeProxy("vol", null);
        assertSame(manager.getProxy(), manager.proxyFor("vol"));
        var ran = new AtomicBoolean();
        volumeRunner.whenReady(() -> ran.set(true));
        assertTrue(ran.get(), "the removed volume proxy was released");
    }
}
