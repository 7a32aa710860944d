/*
 * Immutable JSON reply that describes a core error as a path, a ZalnetiaCoreError value and a
 * message. Jackson can read it through the annotated constructor, and the Lombok builder can
 * create it.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.common.error.ZalnetiaCoreError;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CoreErrorReply {

    @JsonProperty("path")
    private final String path;

    @JsonProperty("error")
    private final ZalnetiaCoreError error;

    @JsonProperty("message")
    private final String message;

    /**
     * The error property is read into a ZalnetiaCoreError, so its JSON form must match however
     * Jackson maps that type.
     */
    @JsonCreator
    public CoreErrorReply(@JsonProperty("path") String path, @JsonProperty("error") ZalnetiaCoreError error,
            @JsonProperty("message") String message) {
        this.path = path;
        this.error = error;
        this.message = message;
    }

    @Override
    public String toString() {
        return "TICoreErrorReply(path=" + getPath() + ", error=" + getError() + ", message=" + getMessage() + ")";
    }

    public static class CoreErrorReplyBuilder {
        @Override
        public String toString() {
            return "TICoreErrorReply.TICoreErrorReplyBuilder(path=" + path + ", error=" + error + ", message=" + message + ")";
        }
    }
}
