/*
 * Immutable JSON reply holding a single URL, built by Jackson through its annotated constructor or
 * by the Lombok builder.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ControlPanelPageReply {

    @JsonProperty("url")
    private final String url;

    @JsonCreator
    public ControlPanelPageReply(@JsonProperty("url") String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "TIControlPanelPageReply(url=" + getUrl() + ")";
    }

    public static class ControlPanelPageReplyBuilder {
        @Override
        public String toString() {
            return "TIControlPanelPageReply.TIControlPanelPageReplyBuilder(url=" + url + ")";
        }
    }
}
