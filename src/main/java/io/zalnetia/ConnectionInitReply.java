/*
 * Immutable JSON reply saying whether a connection is allowed, whether the server is ready, a
 * no-connection flag and a URL. Jackson builds it through the annotated constructor, and Lombok
 * supplies getters, equals, hashCode and a builder.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ConnectionInitReply {

    @JsonProperty("allowed")
    private final boolean allowed;

    @JsonProperty("serverReady")
    private final boolean serverReady;

    @JsonProperty("noConnection")
    private final boolean noConnection;

    @JsonProperty("url")
    private final String url;

    /**
     * Jackson maps each JSON property by name onto this constructor, which lets all four fields
     * stay final.
     */
    @JsonCreator
    public ConnectionInitReply(@JsonProperty("allowed") boolean allowed, @JsonProperty("serverReady") boolean serverReady,
            @JsonProperty("noConnection") boolean noConnection, @JsonProperty("url") String url) {
        this.allowed = allowed;
        this.serverReady = serverReady;
        this.noConnection = noConnection;
        this.url = url;
    }

    @Override
    public String toString() {
        return "TIConnectionInitReply(allowed=" + isAllowed() + ", serverReady=" + isServerReady() + ", noConnection="
                + isNoConnection() + ", url=" + getUrl() + ")";
    }

    public static class ConnectionInitReplyBuilder {
        /**
         * Lombok fills in this existing builder class with its fields and setters, so only
         * toString is written by hand.
         */
        @Override
        public String toString() {
            return "TIConnectionInitReply.TIConnectionInitReplyBuilder(allowed=" + allowed + ", serverReady=" + serverReady
                    + ", noConnection=" + noConnection + ", url=" + url + ")";
        }
    }
}
