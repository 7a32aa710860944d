/*
 * Maps a version-information JSON object onto plain fields through Jackson, with Lombok supplying
 * getters, setters, equality and toString.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * This provides basic information about which client version of the application is currently
 * active.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class AppVersion {

    /**
     * Version strings are kept as text and are neither parsed nor compared here, and any key
     * missing from the JSON leaves its field null.
     */
    @JsonProperty("appVersion") String appVersion;

    @JsonProperty("minForceVersion") String minForceVersion;

    @JsonProperty("minMacosReinstallVersion") String minMacosReinstallVersion;

    @JsonProperty("minWindowsReinstallVersion") String minWindowsReinstallVersion;

    @JsonProperty("minLinuxReinstallVersion") String minLinuxReinstallVersion;

    @JsonProperty("defaultDownloadLink") String defaultDownloadLink;

    /**
     * The four deprecated flags are primitives, so a missing key reads as false rather than null.
     */
    @JsonProperty("macosReinstall")
    @Deprecated
    boolean macosReinstall;

    @JsonProperty("windowsReinstall")
    @Deprecated
    boolean windowsReinstall;

    @JsonProperty("linuxReinstall")
    @Deprecated
    boolean linuxReinstall;

    @JsonProperty("force")
    @Deprecated
    boolean force;

}
