/*
 * Immutable JSON reply that tells whether stored serialized data needs a reinstall and where to
 * download it from. Jackson builds it through the annotated constructor, and Lombok adds accessors
 * and a builder.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class OutdatedSerializationReply {

    @JsonProperty("needsReinstall")
    private final boolean needsReinstall;

    @JsonProperty("reinstallDownloadLink")
    private final String reinstallDownloadLink;

    /**
     * Both properties are bound by name; needsReinstall is a primitive, so it can never be null
     * here.
     */
    @JsonCreator
    public OutdatedSerializationReply(@JsonProperty("needsReinstall") boolean needsReinstall,
            @JsonProperty("reinstallDownloadLink") String reinstallDownloadLink) {
        this.needsReinstall = needsReinstall;
        this.reinstallDownloadLink = reinstallDownloadLink;
    }

    @Override
    public String toString() {
        return "TIOutdatedSerializationReply(needsReinstall=" + isNeedsReinstall() + ", reinstallDownloadLink="
                + getReinstallDownloadLink() + ")";
    }

    public static class OutdatedSerializationReplyBuilder {
        @Override
        public String toString() {
            return "TIOutdatedSerializationReply.TIOutdatedSerializationReplyBuilder(needsReinstall=" + needsReinstall
                    + ", reinstallDownloadLink=" + reinstallDownloadLink + ")";
        }
    }
}
