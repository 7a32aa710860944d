package io.zalnetia.client;

/**
 * Callers check isValid before using getToken; EmailAuthenticator.getClient does this for
 * AuthToken.
 */
public interface Token {
    boolean isValid();

    String getToken();
}
