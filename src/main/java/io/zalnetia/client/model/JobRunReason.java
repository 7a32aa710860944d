/*
 * Converts job run reasons to and from strings without Jackson annotations: serialize uses
 * toString, which gives the string value, and deserialize delegates to the case-insensitive match
 * in fromValue.
 */
package io.zalnetia.client.model;

public enum JobRunReason {
    UNKNOWN("unknown"),
    MANUAL("manual"),
    SCHEDULED_ONCE("scheduledOnce"),
    SCHEDULED_RECURRENT("scheduledRecurrent"),
    STARTUP("startup");

    private final String value;

    JobRunReason(String value) {
        this.value = value;
    }

    public static String serialize(JobRunReason object) {
        return object.toString();
    }

    /**
     * For example, "Manual" gives MANUAL.
     */
    public static JobRunReason deserialize(String value) {
        return JobRunReason.fromValue(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public static JobRunReason fromValue(String input) {
        for (var b : JobRunReason.values()) {
            if (b.value.equalsIgnoreCase(input)) {
                return b;
            }
        }
        // Unmatched or null input returns null.
        return null;
    }
}
