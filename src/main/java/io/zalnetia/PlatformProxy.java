package io.zalnetia;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.http.HttpClient;

/**
 * How the platform clients reach the platform: directly, or through an HTTP proxy with optional
 * credentials. The shared ClientHandle holds the current one.
 */
public final class PlatformProxy {
    private static final PlatformProxy DIRECT = new PlatformProxy(null, 0, null, null);

    private final String host;
    private final int port;
    private final String user;
    private final String password;

    public PlatformProxy(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public static PlatformProxy direct() {
        return DIRECT;
    }

    public boolean isProxied() {
        return host != null && !host.isEmpty();
    }

    /**
     * A proxy is usable once it has a port; a direct connection always is.
     */
    public boolean isReady() {
        return !isProxied() || port > 0;
    }

    public void configure(HttpClient.Builder builder) {
        if (!isProxied() || !isReady()) {
            return;
        }
        builder.proxy(ProxySelector.of(new InetSocketAddress(host, port)));
        if (user != null && !user.isEmpty()) {
            final char[] secret = password == null ? new char[0] : password.toCharArray();
            builder.authenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, secret) : null;
                }
            });
        }
    }
}
