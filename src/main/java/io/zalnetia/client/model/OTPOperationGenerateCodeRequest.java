/*
 * Request naming, through the JSON field operationId, which operation a one-time code should be
 * generated for.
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
public class OTPOperationGenerateCodeRequest {
    @JsonProperty("operationId")
    private App2FAOperationEnum operationId;
}
