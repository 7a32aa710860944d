/*
 * Lists job states for regular jobs and active-sync jobs, each with a wire string, and lets
 * callers ask which group a state belongs to. serialize and toString give the wire string.
 * deserialize and fromValue parse it case-insensitively and return null when nothing matches.
 */
package io.zalnetia.common.model;

public enum FeJobState {
    STOPPED_REGULAR("stoppedRegular"),
    SCHEDULED_REGULAR("scheduledRegular"),
    RUNNING_REGULAR("runningRegular"),

    STOPPED_ACTIVE_FIRST_COPY("stoppedActiveFirstCopy"),
    SCHEDULED_ACTIVE_FIRST_COPY("scheduledActiveFirstCopy"),
    RUNNING_ACTIVE_FIRST_COPY("runningActiveFirstCopy"),
    STOPPED_ACTIVE("stoppedActive"),
    RUNNING_ACTIVE_SYNC("runningActiveSync"),
    RUNNING_ACTIVE_RECONCILIATION("runningActiveReconciliation")
    ;

    private final String value;

    FeJobState(String v) {
        value = v;
    }

    public static String serialize(FeJobState state) {
        return state.toString();
    }

    public static FeJobState deserialize(String v) {
        return fromValue(v);
    }

    public String getValue() {
        return value;
    }

    /**
     * isRegular and isActiveSync are exact complements over every constant. Both switches have no
     * default branch, so a new constant must be placed in one group in each switch before the code
     * compiles.
     */
    public boolean isRegular() {
        return switch (this) {
            case STOPPED_REGULAR, SCHEDULED_REGULAR, RUNNING_REGULAR -> true;
            case STOPPED_ACTIVE_FIRST_COPY, SCHEDULED_ACTIVE_FIRST_COPY, RUNNING_ACTIVE_FIRST_COPY,
                 STOPPED_ACTIVE, RUNNING_ACTIVE_SYNC, RUNNING_ACTIVE_RECONCILIATION -> false;
        };
    }

    public boolean isActiveSync() {
        return switch (this) {
            case STOPPED_REGULAR, SCHEDULED_REGULAR, RUNNING_REGULAR -> false;
            case STOPPED_ACTIVE_FIRST_COPY, SCHEDULED_ACTIVE_FIRST_COPY, RUNNING_ACTIVE_FIRST_COPY,
                 STOPPED_ACTIVE, RUNNING_ACTIVE_SYNC, RUNNING_ACTIVE_RECONCILIATION -> true;
        };
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public static FeJobState fromValue(String v) {
      for (FeJobState b : FeJobState.values()) {
        if (b.value.equalsIgnoreCase(v)) {
          return b;
        }
      }
      return null;
    }
}
