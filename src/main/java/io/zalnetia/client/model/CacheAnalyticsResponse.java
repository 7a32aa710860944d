/*
 * Pairs a cacheId with a MultiStatusResponse in place of the point list that CacheAnalytics
 * carries under the same cachePoints key.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class CacheAnalyticsResponse {

    @JsonProperty("cacheId") String cacheId;

    @JsonProperty("cachePoints") MultiStatusResponse cachePoints;

}
