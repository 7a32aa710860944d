/*
 * An immutable description of one proxy (host, port and optional credentials), with several alias
 * getters and predicates that delegate to isEnabled and hasCredentials. Static helpers separately
 * inspect and clear the JVM's http./https. proxy system properties. Those helpers read and change
 * global state and ignore the instance's fields.
 */
package io.zalnetia;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

/**
 * Utility class for accessing the proxy system properties.
 */
public class ProxySettings {

    /**
     * System property: proxy host.
     */
    public static final String PROXY_HOST = "proxyHost";

    /**
     * System property: proxy port.
     */
    public static final String PROXY_PORT = "proxyPort";

    /**
     * System property: proxy user.
     */
    public static final String PROXY_USER = "proxyUser";

    /**
     * System property: proxy password.
     */
    public static final String PROXY_PASSWORD = "proxyPassword";

    /**
     * These ten names drive both isProxyConfigured and clearProxyProperties, so a proxy property
     * missing from this list is neither detected nor cleared.
     */
    public static final List<String> PROXY_PROPERTY_NAMES = List.of("http." + PROXY_HOST, "http." + PROXY_PORT, "http." + PROXY_USER, "http." + PROXY_PASSWORD, "http.nonProxyHosts", "https." + PROXY_HOST, "https." + PROXY_PORT, "https." + PROXY_USER, "https." + PROXY_PASSWORD, "https.nonProxyHosts");

    private final String host;
    private final int port;
    private final String user;
    private final String password;

    /**
     * One proxy: a null or empty host, or port 0, means no proxy. Credentials apply only when both
     * user and password are set.
     */
    public ProxySettings(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * No proxy.
     */
    public static ProxySettings defaults() {
        return new ProxySettings(null, 0, null, null);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getUsername() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean isEnabled() {
        return host != null && !host.isEmpty() && port > 0;
    }

    public boolean isProxyEnabled() {
        return isEnabled();
    }

    public boolean usesProxy() {
        return isEnabled();
    }

    public boolean hasCredentials() {
        // A user must be non-empty, but any non-null password counts, including the empty string.
        return user != null && !user.isEmpty() && password != null;
    }

    public boolean requiresAuth() {
        return hasCredentials();
    }

    public boolean requiresAuthentication() {
        return hasCredentials();
    }

    public boolean isAuthRequired() {
        return hasCredentials();
    }

    public boolean isAuthenticationRequired() {
        return hasCredentials();
    }

    public boolean isBasicAuth() {
        return hasCredentials();
    }

    /**
     * Unresolved, so building it does no DNS lookup.
     */
    public InetSocketAddress getProxyAddress() {
        // Built straight from the fields without checking isEnabled. With a null host, as in
        // defaults(), createUnresolved throws IllegalArgumentException.
        return InetSocketAddress.createUnresolved(host, port);
    }

    public InetSocketAddress getAddress() {
        return getProxyAddress();
    }

    /**
     * The proxy as an http URI, as the AWS SDK expects it.
     */
    public URI getEndpoint() {
        return URI.create("http://" + host + ":" + port);
    }

    @Override
    public boolean equals(Object o) {
        // All four fields are compared, including the password, which matches the fields hashed in
        // hashCode.
        return o instanceof ProxySettings other && port == other.port && java.util.Objects.equals(host, other.host)
                && java.util.Objects.equals(user, other.user) && java.util.Objects.equals(password, other.password);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(host, port, user, password);
    }

    public static boolean isProxyConfigured() {
        // True if any listed key is present, even with an empty value.
        return PROXY_PROPERTY_NAMES.stream()
                .anyMatch(propName -> System.getProperties().containsKey(propName));
    }

    /**
     * The https. property wins whenever its key is present. Otherwise the http. value is returned,
     * or null when neither is set; e.g. with both https.proxyHost and http.proxyHost set,
     * "proxyHost" returns the https one.
     */
    public static String getProxyProperty(String propName) {
        if (System.getProperties().containsKey("https." + propName))
            return System.getProperty("https." + propName, null);
        else
            return System.getProperty("http." + propName, null);
    }

    public static void clearProxyProperties() {
        // Removes both the http. and https. variants from the JVM-wide properties.
        PROXY_PROPERTY_NAMES.forEach(System::clearProperty);
    }

}
