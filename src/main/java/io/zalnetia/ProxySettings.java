package io.zalnetia;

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
     * Each base name appears under both the http. and https. prefixes, along with each prefix's
     * nonProxyHosts.
     */
    public static final List<String> PROXY_PROPERTY_NAMES = List.of("http." + PROXY_HOST, "http." + PROXY_PORT, "http." + PROXY_USER, "http." + PROXY_PASSWORD, "http.nonProxyHosts", "https." + PROXY_HOST, "https." + PROXY_PORT, "https." + PROXY_USER, "https." + PROXY_PASSWORD, "https.nonProxyHosts");

    public static boolean isProxyConfigured() {
        // Any single property counts, even one holding only nonProxyHosts.
        return PROXY_PROPERTY_NAMES.stream()
                .anyMatch(propName -> System.getProperties().containsKey(propName));
    }

    public static String getProxyProperty(String propName) {
        // The https. value wins when present. Otherwise the http. value is used, and null is
        // returned when neither is set.
        if (System.getProperties().containsKey("https." + propName))
            return System.getProperty("https." + propName, null);
        else
            return System.getProperty("http." + propName, null);
    }

    public static void clearProxyProperties() {
        PROXY_PROPERTY_NAMES.forEach(System::clearProperty);
    }

}
