package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

import java.beans.ConstructorProperties;

/**
 * Status snapshot. Jackson builds it through the all-arguments constructor, whose parameters are
 * named by @ConstructorProperties, so each JSON property name must stay in step with its field.
 */
@Value
@NonFinal
@Builder
@AllArgsConstructor(onConstructor_ = {@JsonCreator, @ConstructorProperties({"loggedIn", "connectedToInternet",
    "sessionLocked", "fileSystemMounted", "updateAvailable", "reinstallNeeded", "reinstallDownloadLink"})})
public class TIStatusReply {
    @JsonProperty("loggedIn")
    boolean loggedIn;

    @JsonProperty("connectedToInternet")
    boolean connectedToInternet;

    @JsonProperty("sessionLocked")
    boolean sessionLocked;

    @JsonProperty("fileSystemMounted")
    boolean fileSystemMounted;

    @JsonProperty("updateAvailable")
    boolean updateAvailable;

    @JsonProperty("reinstallNeeded")
    boolean reinstallNeeded;

    @JsonProperty("reinstallDownloadLink")
    String reinstallDownloadLink;
}
