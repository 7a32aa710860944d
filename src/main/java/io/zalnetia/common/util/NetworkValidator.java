/*
 * Checks host names and port numbers given as text. Each method returns the normalized value or
 * throws IllegalArgumentException naming the bad input and, for ports, an optional label.
 */
package io.zalnetia.common.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class NetworkValidator {
    public static String validateDomain(String domain) {
        try {
            if (domain.isBlank()) {
                throw new IllegalArgumentException("The domain list cannot be empty");
            }

            if (domain.startsWith("http://") || domain.startsWith("https://")) {
                throw new IllegalArgumentException("Malformed domain '" + domain + "': cannot start with http/https");
            }

            // Prefixing a scheme lets URI parse the text as an authority; parseServerAuthority
            // rejects text that does not form a valid host.
            URL url = new URI("http://" + domain).parseServerAuthority().toURL();

            if (url.getPort() != -1) {
                throw new IllegalArgumentException("Malformed domain '" + domain + "': port cannot be defined");
            }

            // Any slash after the host counts as a path, so both "example.com/" and
            // "example.com/a" are rejected.
            if (!url.getPath().isEmpty()) {
                throw new IllegalArgumentException("Malformed domain '" + domain + "': path cannot be defined");
            }

            return url.getHost();
        } catch (MalformedURLException | URISyntaxException e) {
            throw new IllegalArgumentException("Malformed domain '" + domain + "'");
        }
    }

    public static int parsePort(String s) {
        return parsePort(s, null);
    }

    public static int parsePort(String s, String portName) {
        try {
            // Parsing comes first, so "80a" reports a format error, while numeric text is then
            // range-checked.
            return validatePort(Integer.parseInt(s), portName);
        } catch (NumberFormatException e) {
            String name = portName == null ? "" : "'" + portName + "' ";
            throw new IllegalArgumentException("Malformed " + name + "port '" + s + "': format must be numeric");
        }
    }

    public static int validatePort(int port) {
        return validatePort(port, null);
    }

    public static int validatePort(int port, String portName) {
        // Both 0 and 65535 are accepted; when a label is given, it is quoted in the message.
        if (port < 0 || port > 65535) {
            String name = portName == null ? "" : "'" + portName + "' ";
            throw new IllegalArgumentException("Malformed " + name + "port '" + port + "': out of range value");
        }
        return port;
    }
}
