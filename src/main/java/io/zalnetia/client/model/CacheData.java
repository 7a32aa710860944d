/*
 * Jackson-mapped holder for a cache's used and free space, built through Lombok's builder or
 * either generated constructor.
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
public class CacheData
{
    @JsonProperty("usedSpace")
    private Long usedSpace;

    @JsonProperty("freeSpace")
    private Long freeSpace;
}
