/*
 * Jackson reads property "t" to pick the subtype, "use-global" or "use-specific", and each subtype
 * writes the same value back through getType, since the enum constants serialize to those names.
 * The class is sealed to these two subtypes, so switches over it need no default.
 */
package io.zalnetia.core.fileSyncTool.source.proxy.settings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "t")
@JsonSubTypes({
    @JsonSubTypes.Type(value = UseGlobalSettings.class, name = "use-global"),
    @JsonSubTypes.Type(value = UseSpecificSettings.class, name = "use-specific")
})
public abstract sealed class JobSourceProxySettings permits UseGlobalSettings, UseSpecificSettings {

    @JsonProperty("t")
    public abstract Type getType();

    public enum Type {
        @JsonProperty("use-global")
        USE_GLOBAL,
        @JsonProperty("use-specific")
        USE_SPECIFIC
    }

}
