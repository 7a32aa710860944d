/*
 * Jackson-mapped request body for creating a cache, with Lombok accessors.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CreateCacheRequest
{
    /**
     * The JSON key is id, while Java code uses appCacheId.
     */
    @JsonProperty("id")
    private String appCacheId;

    @JsonProperty("path")
    private String path;

    @JsonProperty("disk")
    private String disk;

    /**
     * Primitive long, so it stays 0 when the key is absent.
     */
    @JsonProperty("cacheSizeLimit")
    private long cacheSizeLimit;
}
