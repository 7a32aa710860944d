package io.zalnetia.client;

import io.zalnetia.client.model.AuthResponse;
import io.zalnetia.client.model.PreAuthResponse;

import lombok.Builder;
import lombok.Getter;

/**
 * Result of a login: the token, the platform's answer and, for a password login, the KDF
 * parameters it used.
 */
@Getter
@Builder
public class ExtendedStaticToken {
    private final AuthToken tokenData;
    private final PreAuthResponse preAuthResponse;
    private final AuthResponse authResponse;
}
