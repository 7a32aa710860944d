/*
 * Base type for on-premises proxy settings, whose JSON subtype is chosen by the existing "t"
 * property: "use-global" builds UseGlobalProxySettings and "use-specific" builds
 * UseSpecificProxySettings. Each subclass's getType value must serialize to the same name as its
 * subtype entry.
 */
package io.zalnetia.core.general.onPrem.proxy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "t")
@JsonSubTypes({
		@JsonSubTypes.Type(value = UseGlobalProxySettings.class, name =  "use-global"),
		@JsonSubTypes.Type(value = UseSpecificProxySettings.class, name =  "use-specific")
})
public sealed abstract class OnPremProxySettings permits UseGlobalProxySettings, UseSpecificProxySettings {
	@JsonProperty("t")
	public abstract Type getType();

	public enum Type {
		@JsonProperty("use-global")
		USE_GLOBAL,
		@JsonProperty("use-specific")
		USE_SPECIFIC
	}
}
