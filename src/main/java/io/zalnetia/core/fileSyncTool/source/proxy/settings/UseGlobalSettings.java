/*
 * Carries no data and stands for the global proxy settings. Every instance equals every other, so
 * hashCode returns one constant to stay consistent with equals.
 */
package io.zalnetia.core.fileSyncTool.source.proxy.settings;

import com.fasterxml.jackson.annotation.JsonIgnore;

public final class UseGlobalSettings extends JobSourceProxySettings {
    
    @Override
    public Type getType() {
        return Type.USE_GLOBAL;
    }

    @Override
    @JsonIgnore
    public int hashCode() {
        return 1234;
    }

    @Override
    @JsonIgnore
    public boolean equals(Object other) {
        return other instanceof UseGlobalSettings;
    }

}
