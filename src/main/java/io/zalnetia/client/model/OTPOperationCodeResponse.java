/*
 * Response holding a nonce and a two-factor method; Lombok supplies accessors, a builder and the
 * no-argument constructor Jackson uses when binding JSON.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.client.exceptions.server.TFAMethod;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OTPOperationCodeResponse {
    @JsonProperty("nonce")
    private String nonce;

    @JsonProperty("method")
    private TFAMethod method;
}
