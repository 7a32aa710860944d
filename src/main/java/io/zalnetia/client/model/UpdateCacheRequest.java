/*
 * Request body carrying a single cacheSizeLimit as a primitive long.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class UpdateCacheRequest {

    @JsonProperty("cacheSizeLimit")
    private long cacheSizeLimit;
}
