/*
 * Holds three string values (email, securedPassword and ssoCode), serialized by Jackson under the
 * keys on each field and assembled through a Lombok builder whose methods carry the set prefix.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@Builder(setterPrefix = "set")
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class AuthRequest {

    @JsonProperty("email") String email;

    @JsonProperty("securedPassword") String securedPassword;

    @JsonProperty("ssoCode") String ssoCode;

    /**
     * These hand-written setters replace the ones Lombok would generate. Each assigns its argument
     * unchanged, with no trimming or validation, and fields left unset stay null.
     */
    @SuppressWarnings("unused")
    public static class AuthRequestBuilder {

        @JsonProperty("email")
        public AuthRequestBuilder setEmail(String email) {
            this.email = email;
            return this;
        }

        @JsonProperty("securedPassword")
        public AuthRequestBuilder setSecuredPassword(String securedPassword) {
            this.securedPassword = securedPassword;
            return this;
        }

        @JsonProperty("ssoCode")
        public AuthRequestBuilder setSsoCode(String ssoCode) {
            this.ssoCode = ssoCode;
            return this;
        }

    }

}
