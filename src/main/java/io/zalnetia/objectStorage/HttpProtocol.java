package io.zalnetia.objectStorage;

/**
 * Scheme used to reach a storage endpoint. asString gives the lower-case URL scheme.
 */
public enum HttpProtocol {
    HTTP,
    HTTPS;

    public String asString() {
        return name().toLowerCase();
    }
}
