/*
 * Pairs a volume id with the MultiStatusResponse returned for it, bound from the keys volumeId and
 * response.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * One volume's analytics response.
 */
@Data
public class VolumeAnalyticsResponse {
    @JsonProperty("volumeId")
    private String volumeId;
    @JsonProperty("response")
    private MultiStatusResponse response;
}
