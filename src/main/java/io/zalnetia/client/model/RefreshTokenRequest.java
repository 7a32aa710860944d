/*
 * JSON body holding a single refreshToken string; Lombok generates accessors, both constructors
 * and a builder.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RefreshTokenRequest {

  @JsonProperty("refreshToken")
  private String refreshToken;
}
