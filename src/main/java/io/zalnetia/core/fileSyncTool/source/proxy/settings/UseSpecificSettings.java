/*
 * Holds a job-specific proxy config that is read from and written to the JSON property "config".
 * Equality and the hash depend only on that config, and DEFAULT wraps ProxyConfig.defaults().
 */
package io.zalnetia.core.fileSyncTool.source.proxy.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.ProxyConfig;

import java.util.Objects;

public final class UseSpecificSettings extends JobSourceProxySettings {
    
    public static final UseSpecificSettings DEFAULT = new UseSpecificSettings(ProxyConfig.defaults());

    private final ProxyConfig config;

    @JsonCreator
    public UseSpecificSettings(
        @JsonProperty("config")
        ProxyConfig config) {
        // A null config, including one missing from JSON, fails here with a NullPointerException.
        this.config = Objects.requireNonNull(config);
    }

    @Override
    public Type getType() {
        return Type.USE_SPECIFIC;
    }

    @JsonProperty("config")
    public ProxyConfig getConfig() {
        return this.config;
    }

    @Override
    @JsonIgnore
    public int hashCode() {
        return Objects.hash(this.config);
    }

    @Override
    @JsonIgnore
    public boolean equals(Object other) {
        // Any other settings type, including UseGlobalSettings, is never equal to this one.
        return (other instanceof UseSpecificSettings specificSettings) &&
        this.config.equals(specificSettings.config);
    }

}
