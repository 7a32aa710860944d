/*
 * Maps job run phases to wire strings. deserialize and fromValue match case-insensitively and
 * return null on no match.
 */
package io.zalnetia.common.model;

public enum FeJobRunState {
    /**
     * The wire value is "discovering", not the constant name, so parsing "synchronizing" gives
     * SYNCHRONIZING, not this constant.
     */
    DISCOVERING_AND_SYNCHRONIZING("discovering"),
    SYNCHRONIZING("synchronizing"),
    FINISHED("finished")
    ;

    private final String value;

    FeJobRunState(String v) {
        value = v;
    }

    public static String serialize(FeJobRunState state) {
        return state.toString();
    }

    public static FeJobRunState deserialize(String v) {
        return fromValue(v);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public static FeJobRunState fromValue(String v) {
      for (FeJobRunState b : FeJobRunState.values()) {
        if (b.value.equalsIgnoreCase(v)) {
          return b;
        }
      }
      return null;
    }
}
