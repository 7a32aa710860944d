/*
 * Maps where a frontend action came from to its lower-case wire value. serialize and toString give
 * that value, and deserialize and fromValue reverse it with a case-insensitive scan that returns
 * null for unknown or null input.
 */
package io.zalnetia.common.model;

public enum FeActionSource {
    GUI("gui"),
    CLI("cli");

    private final String value;

    FeActionSource(String v) {
        value = v;
    }

    public static String serialize(FeActionSource source) {
        return source.toString();
    }

    public static FeActionSource deserialize(String v) {
        return fromValue(v);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public static FeActionSource fromValue(String v) {
      for (FeActionSource b : FeActionSource.values()) {
        if (b.value.equalsIgnoreCase(v)) {
          return b;
        }
      }
      return null;
    }
}
