/*
 * Carries the same code, nonce and recovery flag as OTPOperationVerifyRequest, plus an email
 * field.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OTPVerifyRequest {
    @JsonProperty("email")
    private String email;

    @JsonProperty("otpCode")
    private String otpCode;

    @JsonProperty("nonce")
    private String nonce;

    /**
     * Boxed Boolean, so null means unset rather than false.
     */
    @JsonProperty("isRecoveryCode")
    private Boolean isRecoveryCode;
}
