/*
 * Maps why a job started to a wire value and a display label. Both strings are checked for null
 * when the constants are built.
 */
package io.zalnetia.common.model;

import java.util.Objects;

public enum FeJobStartReason {
    UNKNOWN("unknown", "-"),
    MANUAL("manual", "user"),
    SCHEDULED_ONCE("scheduledOnce", "scheduling (once)"),
    SCHEDULED_RECURRENT("scheduledRecurrent", "scheduling (recurrent)"),
    STARTUP("startup", "startup");

    private final String value;
    private final String prettyValue;

    FeJobStartReason(String v, String pv) {
        value = Objects.requireNonNull(v);
        prettyValue = Objects.requireNonNull(pv);
    }

    /**
     * Uses getValue because toString gives the label, for example "user" for MANUAL, which
     * fromValue would not parse back.
     */
    public static String serialize(FeJobStartReason reason) {
        return reason.getValue();
    }

    public static FeJobStartReason deserialize(String v) {
        return fromValue(v);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return prettyValue;
    }

    /**
     * Matches wire values only, ignoring case. Unknown input, including a label, returns null
     * rather than UNKNOWN.
     */
    public static FeJobStartReason fromValue(String v) {
      for (FeJobStartReason b : FeJobStartReason.values()) {
        if (b.value.equalsIgnoreCase(v)) {
          return b;
        }
      }
      return null;
    }
}
