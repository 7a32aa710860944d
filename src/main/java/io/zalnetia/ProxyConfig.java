package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A proxy as the user configures it (host, port and optional credentials), stored in the
 * settings. A null or empty host, or port 0, means no proxy.
 */
public class ProxyConfig {

    private static final ProxyConfig NONE = new ProxyConfig(null, 0, null, null);

    private final String host;
    private final int port;
    private final String user;
    private final String password;

    @JsonCreator
    public ProxyConfig(@JsonProperty("host") String host, @JsonProperty("port") int port,
                       @JsonProperty("user") String user, @JsonProperty("password") String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * No proxy.
     */
    public static ProxyConfig none() {
        return NONE;
    }

    public static ProxyConfig defaults() {
        return NONE;
    }

    public static ProxyConfig defaultConfig() {
        return NONE;
    }

    @JsonProperty("host")
    public String getHost() {
        return host;
    }

    @JsonProperty("port")
    public int getPort() {
        return port;
    }

    @JsonProperty("user")
    public String getUser() {
        return user;
    }

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    @JsonIgnore
    public boolean isConfigured() {
        return host != null && !host.isEmpty() && port > 0;
    }

    /**
     * The proxy for the cloud drivers.
     */
    public io.zalnetia.objectStorage.proxy.ProxySettings toProxy() {
        return isConfigured() ? new io.zalnetia.objectStorage.proxy.ProxySettings(host, port, user, password)
                : io.zalnetia.objectStorage.proxy.ProxySettings.defaults();
    }

    public io.zalnetia.objectStorage.proxy.ProxySettings toProxySettings() {
        return toProxy();
    }

    /**
     * The proxy that file sync sources connect through.
     */
    public io.zalnetia.objectStorage.proxy.ProxySettings resolve() {
        return toProxy();
    }

    @JsonIgnore
    public io.zalnetia.objectStorage.proxy.ProxySettings getTransport() {
        return toProxy();
    }

    @JsonIgnore
    public io.zalnetia.objectStorage.proxy.ProxySettings getProxySettings() {
        return toProxy();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProxyConfig other && port == other.port && Objects.equals(host, other.host)
                && Objects.equals(user, other.user) && Objects.equals(password, other.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port, user, password);
    }
}
