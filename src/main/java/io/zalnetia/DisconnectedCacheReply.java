/*
 * Immutable JSON reply carrying one cache location string, created by Jackson through the
 * annotated constructor or by the Lombok builder.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DisconnectedCacheReply {

    @JsonProperty("cacheLocation")
    private final String cacheLocation;

    @JsonCreator
    public DisconnectedCacheReply(@JsonProperty("cacheLocation") String cacheLocation) {
        this.cacheLocation = cacheLocation;
    }

    @Override
    public String toString() {
        return "TIDisconnectedCacheReply(cacheLocation=" + getCacheLocation() + ")";
    }

    public static class DisconnectedCacheReplyBuilder {
        @Override
        public String toString() {
            return "TIDisconnectedCacheReply.TIDisconnectedCacheReplyBuilder(cacheLocation=" + cacheLocation + ")";
        }
    }
}
