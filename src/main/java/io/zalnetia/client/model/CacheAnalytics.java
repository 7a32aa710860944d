/*
 * Groups a list of DataPoint<CacheData> entries under one cacheId, the element type of
 * AnalyticsRequest's caches list. It is mapped to JSON by Jackson and built with a Lombok builder
 * whose methods carry the set prefix.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@Builder(setterPrefix = "set")
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class CacheAnalytics {
    @JsonProperty("cacheId")
    String cacheId;

    @JsonProperty("cachePoints")
    List<DataPoint<CacheData>> cachePoints;

    /**
     * Both setters store the argument as given and return this, so calls chain, and a field left
     * unset is null after build.
     */
    @SuppressWarnings("unused")
    public static class CacheAnalyticsBuilder {
        @JsonProperty("cacheId")
        public CacheAnalyticsBuilder setCacheId(String cacheId) {
            this.cacheId = cacheId;
            return this;
        }

        @JsonProperty("cachePoints")
        public CacheAnalyticsBuilder setCachePoints(List<DataPoint<CacheData>> cachePoints) {
            this.cachePoints = cachePoints;
            return this;
        }
    }


}
