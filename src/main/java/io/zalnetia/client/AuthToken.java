/*
 * Immutable pair of access and refresh tokens with an optional expiry, built either from an
 * AuthResponse or from raw values.
 */
package io.zalnetia.client;

import io.zalnetia.client.model.AuthResponse;

import java.time.Instant;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents access token data
 */
public class AuthToken implements Token {
    private final String accessToken;
    private final String refreshToken;
    private final Instant expiresAt;

    public AuthToken(AuthResponse authResponse) {
        accessToken = authResponse.getAccessToken();
        refreshToken = authResponse.getRefreshToken();
        expiresAt = authResponse.getExpiresAt();
    }

    public AuthToken(String accessToken, String refreshToken, Instant expiresAt) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresAt = expiresAt;
    }

    @Override
    public boolean isValid() {
        // Valid only when both token strings are non-empty and the expiry has not been reached.
        return !StringUtils.isEmpty(accessToken) && !StringUtils.isEmpty(refreshToken) && !isExpired();
    }

    public boolean isExpired() {
        // A null expiry never expires. At the exact expiry instant isBefore returns false, so the
        // token already counts as expired.
        return expiresAt != null && !Instant.now().isBefore(expiresAt);
    }

    @Override
    public String getToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }
}
