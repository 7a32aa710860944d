/*
 * Maps job run types to a wire value and a display label. Both strings are checked for null when
 * the constants are built.
 */
package io.zalnetia.common.model;

import java.util.Objects;

public enum FeJobRunType {
    REGULAR("regular", "regular"),
    ACTIVE_INITIAL("activeFirstCopy", "active sync (initial run)"),
    ACTIVE_SYNC("activeSync", "active sync (daily)"),
    ACTIVE_RECONCILIATION("activeReconciliation", "active sync (reconciliation)");

    private final String value;
    private final String prettyValue;

    FeJobRunType(String v, String pv) {
        value = Objects.requireNonNull(v);
        prettyValue = Objects.requireNonNull(pv);
    }

    /**
     * Uses getValue because toString returns the label, for example "active sync (daily)" instead
     * of "activeSync".
     */
    public static String serialize(FeJobRunType type) {
        return type.getValue();
    }

    public static FeJobRunType deserialize(String v) {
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
     * Matches wire values only, ignoring case. A display label or null returns null.
     */
    public static FeJobRunType fromValue(String v) {
      for (FeJobRunType b : FeJobRunType.values()) {
        if (b.value.equalsIgnoreCase(v)) {
          return b;
        }
      }
      return null;
    }
}
