/*
 * Receives a token-style JSON object into nullable fields via Jackson, and Lombok generates the
 * accessors.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class AuthResponse {

    @JsonProperty("accessToken") String accessToken;

    /**
     * expiresIn is a boxed Integer, so a missing key leaves it null instead of zero, and callers
     * must check it before unboxing.
     */
    @JsonProperty("expiresIn") Integer expiresIn;

    @JsonProperty("expiresAt") Instant expiresAt;

    @JsonProperty("refreshToken") String refreshToken;

    @JsonProperty("tokenType") String tokenType;

    @JsonProperty("deploymentId") String deploymentId;

}
