/*
 * Lists the states a cache can be in, each paired with a lowercase text form used for parsing.
 */
package io.zalnetia.core.storageService.cache;

public enum CacheState {
    ACTIVE("active"),
    DISCONNECTED("disconnected"),
    REMOVED("removed"),
    RECOVERY("recovery");

    private final String state;

    CacheState(String state) {
        this.state = state;
    }

    public String asString() {
        return this.state;
    }

    /**
     * Matches case-insensitively and returns null for unknown or null text.
     */
    public static CacheState fromString(String text) {
        for (CacheState b : CacheState.values()) {
            if (b.asString().equalsIgnoreCase(text)) {
                return b;
            }
        }
        return null;
    }
}
