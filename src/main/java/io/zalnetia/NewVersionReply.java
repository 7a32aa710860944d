/*
 * Immutable JSON reply that gives a version string, whether a reinstall is needed and the link to
 * download it from. Jackson reads it through the annotated constructor, and Lombok provides
 * accessors and a builder.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class NewVersionReply {

    @JsonProperty("version")
    private final String version;

    @JsonProperty("reinstall")
    private final boolean reinstall;

    @JsonProperty("reinstallDownloadLink")
    private final String reinstallDownloadLink;

    /**
     * All three properties are bound by name. A reinstall flag of false does not clear
     * reinstallDownloadLink; the two are independent values.
     */
    @JsonCreator
    public NewVersionReply(@JsonProperty("version") String version, @JsonProperty("reinstall") boolean reinstall,
            @JsonProperty("reinstallDownloadLink") String reinstallDownloadLink) {
        this.version = version;
        this.reinstall = reinstall;
        this.reinstallDownloadLink = reinstallDownloadLink;
    }

    @Override
    public String toString() {
        return "TINewVersionReply(version=" + getVersion() + ", reinstall=" + isReinstall() + ", reinstallDownloadLink="
                + getReinstallDownloadLink() + ")";
    }

    public static class NewVersionReplyBuilder {
        @Override
        public String toString() {
            return "TINewVersionReply.TINewVersionReplyBuilder(version=" + version + ", reinstall=" + reinstall
                    + ", reinstallDownloadLink=" + reinstallDownloadLink + ")";
        }
    }
}
