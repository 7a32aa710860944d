/*
 * Field-free setting for using the global proxy; all instances are equal and hash to the same
 * constant, so any one can stand in for another.
 */
package io.zalnetia.core.general.onPrem.proxy;

import com.fasterxml.jackson.annotation.JsonIgnore;

public final class UseGlobalProxySettings extends OnPremProxySettings {
	@Override
	public Type getType() {
		return Type.USE_GLOBAL;
	}

	@Override
	@JsonIgnore
	public int hashCode() {
		return 1234;  // no fields to hash
	}

	@Override
	@JsonIgnore
	public boolean equals(Object obj) {
		return obj instanceof UseGlobalProxySettings;  // no fields to compare
	}
}
