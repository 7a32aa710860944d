/*
 * Jackson-mapped daily record that pairs an update day with per-key CloudObjectsUpdateInfo
 * entries.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.Instant;
import java.util.Map;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DailyCloudObjectsUpdateInfo
{
    @JsonProperty("updateDay")
    private Instant updateDay;

    /**
     * JSON object keys are strings, so Jackson parses each key into an Integer when it reads this
     * map.
     */
    @JsonProperty("newCloudObjectUpdates")
    private Map<Integer, CloudObjectsUpdateInfo> newCloudObjectUpdates;
}
