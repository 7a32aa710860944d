/*
 * Maps the kinds of job filter pattern to lower-case wire strings. serialize and toString emit the
 * value, and deserialize and fromValue parse it ignoring case, giving null for an unrecognised or
 * null string.
 */
package io.zalnetia.common.model;

public enum FeJobRegexType {
    EXTENSION("extension"),
    PREFIX("prefix"),
    FOLDER("folder"),
    CUSTOM("custom");

    private final String value;

    FeJobRegexType(String v) {
        value = v;
    }

    public static String serialize(FeJobRegexType type) {
        return type.toString();
    }

    public static FeJobRegexType deserialize(String v) {
        return fromValue(v);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public static FeJobRegexType fromValue(String v) {
      for (FeJobRegexType b : FeJobRegexType.values()) {
        if (b.value.equalsIgnoreCase(v)) {
          return b;
        }
      }
      return null;
    }
}
