/*
 * Setting that carries its own ProxyConfig, written as "config" next to the type "t"; equality and
 * hash depend only on that config.
 */
package io.zalnetia.core.general.onPrem.proxy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.ProxyConfig;

import java.util.Objects;

public final class UseSpecificProxySettings extends OnPremProxySettings {
	/**
	 * Shared instance, built once from ProxyConfig.defaultConfig() when the class loads.
	 */
	public static final UseSpecificProxySettings DEFAULT = new UseSpecificProxySettings(ProxyConfig.defaultConfig());

	private final ProxyConfig config;

	/**
	 * A null config fails here with NullPointerException, whether it is passed from Java or comes
	 * from JSON that lacks "config".
	 */
	@JsonCreator
	public UseSpecificProxySettings(@JsonProperty("config") ProxyConfig config) {
		this.config = Objects.requireNonNull(config);
	}

	@Override
	public Type getType() {
		return Type.USE_SPECIFIC;
	}

	@JsonProperty("config")
	public ProxyConfig getConfig() {
		return config;
	}

	@Override
	@JsonIgnore
	public int hashCode() {
		return Objects.hash(config);
	}

	@Override
	@JsonIgnore
	public boolean equals(Object obj) {
		return (obj instanceof UseSpecificProxySettings usps) && config.equals(usps.config);
	}
}
