/*
 * Maps client platform kinds to lowercase strings and back. fromValue and deserialize return null
 * when nothing matches, and serialize returns the stored string.
 */
package io.zalnetia.common.model;

public enum FePlatformType {
    WINDOWS("windows"),
    MAC("mac"),
    LINUX("linux"),
    OTHER("other");

    private final String value;

    FePlatformType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Case-insensitive match on the full stored string, so "Linux" gives LINUX. Null, empty or
     * unknown input such as "bsd" returns null rather than OTHER.
     */
    public static FePlatformType fromValue(String value) {
        for (FePlatformType t : FePlatformType.values()) {
            if (t.value.equalsIgnoreCase(value)) {
                return t;
            }
        }
        return null;
    }

    /**
     * A null argument throws NullPointerException because toString is called on it.
     */
    public static String serialize(FePlatformType platformType) {
        return platformType.toString();
    }

    public static FePlatformType deserialize(String value) {
        return FePlatformType.fromValue(value);
    }
}
