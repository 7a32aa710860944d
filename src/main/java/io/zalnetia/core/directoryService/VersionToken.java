/*
 * Pairs a fixed version number with a volatile validity flag that starts true. equals and hashCode
 * use only the version, so two tokens with the same version are equal even when their flags
 * differ.
 */
package io.zalnetia.core.directoryService;

import java.util.Objects;

public class VersionToken {

    private final long version;
    private volatile boolean valid;

    public VersionToken(long id) {
        this.version = id;
        this.valid = true;
    }

    public void setValid(boolean value) {
        valid = value;
    }

    public boolean isValid() {
        return valid;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VersionToken) {
            VersionToken token = (VersionToken) obj;
            return version == token.version;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(version);
    }
}
