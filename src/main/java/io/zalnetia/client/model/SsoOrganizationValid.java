/*
 * Wraps one JSON boolean; a missing "valid" key leaves it false.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class SsoOrganizationValid {

    @JsonProperty("valid")
    private boolean valid;
}
