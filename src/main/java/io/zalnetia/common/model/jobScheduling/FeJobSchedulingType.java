/*
 * Names the four schedule kinds and maps each to the short string used as its JSON "type" value.
 */
package io.zalnetia.common.model.jobScheduling;

public enum FeJobSchedulingType {

    ONE_TIME("oneTime"), RECURRENT("recurrent"), PERIODIC("periodic"), ACTIVE_SYNC("activeSync"),;

    private final String value;

    FeJobSchedulingType(String value) {
        this.value = value;
    }

    public static FeJobSchedulingType deserialize(String value) {
        return fromValue(value);
    }

    /**
     * Writes the short string, so PERIODIC becomes "periodic", which fromValue maps back; a null
     * argument throws NullPointerException.
     */
    public static String serialize(FeJobSchedulingType value) {
        return value.toString();
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * Matches case-insensitively, so "ONETIME" yields ONE_TIME; null or unknown text returns null
     * instead of throwing.
     */
    public static FeJobSchedulingType fromValue(String text) {
        for (FeJobSchedulingType b : FeJobSchedulingType.values()) {
            if (b.value.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return null;
    }
}
