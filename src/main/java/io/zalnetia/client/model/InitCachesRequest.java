/*
 * JSON request body that wraps a list of cache creation requests under the key caches.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class InitCachesRequest {
    @JsonProperty("caches")
    private List<CreateCacheRequest> caches;
}
