/*
 * Request carrying a one-time code and the nonce it belongs to, for verifying an operation.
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
public class OTPOperationVerifyRequest {
    @JsonProperty("otpCode")
    private String otpCode;

    @JsonProperty("nonce")
    private String nonce;

    /**
     * Boxed, so it stays null when the caller never sets it, rather than defaulting to false.
     */
    @JsonProperty("isRecoveryCode")
    private Boolean isRecoveryCode;
}
