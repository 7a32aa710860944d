package io.zalnetia.client;

/**
 * Callers check isValid before using getToken; EmailAuthenticator.getAccessToken does this for
 * AuthToken.
 */
public interface Token {
    boolean isValid();

    String getToken();
}
