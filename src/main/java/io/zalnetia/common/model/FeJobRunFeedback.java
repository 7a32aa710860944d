/*
 * Maps job run outcomes to a wire value and a separate display text.
 */
package io.zalnetia.common.model;

public enum FeJobRunFeedback {
    SUCCESS("success", "success"),
    PARTIAL_SUCCESS("partialSuccess", "partial success"),
    ERROR("error", "error"),
    CANCELLED("cancelled", "cancelled");

    private final String value;
    private final String prettyValue;

    FeJobRunFeedback(String v, String pv) {
        value = v;
        prettyValue = pv;
    }

    /**
     * Must use getValue here, because toString returns the display text, for example "partial
     * success" instead of "partialSuccess".
     */
    public static String serialize(FeJobRunFeedback feedback) {
        return feedback.getValue();
    }

    public static FeJobRunFeedback deserialize(String v) {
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
     * Matches only the wire value, ignoring case, so the display text passed in returns null.
     */
    public static FeJobRunFeedback fromValue(String v) {
      for (FeJobRunFeedback b : FeJobRunFeedback.values()) {
        if (b.value.equalsIgnoreCase(v)) {
          return b;
        }
      }
      return null;
    }
}
