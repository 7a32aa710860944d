/*
 * Binds a user's userId, userEmail and userKpu strings from JSON; @Data adds accessors, equals and
 * hashCode.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class VolumePendingGrantee {
    @JsonProperty("userId")
    private String userId;
    @JsonProperty("userEmail")
    private String userEmail;
    @JsonProperty("userKpu")
    private String userKpu;
}
