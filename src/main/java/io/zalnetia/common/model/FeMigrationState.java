/*
 * Maps migration states to wire strings. serialize and toString emit the value, and deserialize
 * and fromValue parse it case-insensitively, returning null for unknown or null input.
 */
package io.zalnetia.common.model;

public enum FeMigrationState {
    IN_PROGRESS("inProgress"),
    ERROR("error");

    private final String value;

    FeMigrationState(String v) {
        value = v;
    }

    public static String serialize(FeMigrationState state) {
        return state.toString();
    }

    public static FeMigrationState deserialize(String v) {
        return fromValue(v);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public static FeMigrationState fromValue(String v) {
      for (FeMigrationState b : FeMigrationState.values()) {
        if (b.value.equalsIgnoreCase(v)) {
          return b;
        }
      }
      return null;
    }
}
