package io.zalnetia.objectStorage.proxy;

/**
 * The proxy that cloud drivers build their clients with; same values and accessors as
 * {@link io.zalnetia.ProxySettings}.
 */
public class ProxySettings extends io.zalnetia.ProxySettings {

    public ProxySettings(String host, int port, String user, String password) {
        super(host, port, user, password);
    }

    /**
     * No proxy.
     */
    public static ProxySettings defaults() {
        return new ProxySettings(null, 0, null, null);
    }
}
