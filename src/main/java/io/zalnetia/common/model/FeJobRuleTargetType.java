/*
 * Maps what a job rule applies to (files, directories or both) to a wire string. serialize and
 * toString emit it, and deserialize and fromValue parse it case-insensitively, returning null for
 * anything unknown.
 */
package io.zalnetia.common.model;

public enum FeJobRuleTargetType {
    FILE("file"),
    DIRECTORY("directory"),
    BOTH("both");

    private final String value;

    FeJobRuleTargetType(String v) {
        value = v;
    }

    public static String serialize(FeJobRuleTargetType type) {
        return type.toString();
    }

    public static FeJobRuleTargetType deserialize(String v) {
        return fromValue(v);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public static FeJobRuleTargetType fromValue(String v) {
      for (FeJobRuleTargetType b : FeJobRuleTargetType.values()) {
        if (b.value.equalsIgnoreCase(v)) {
          return b;
        }
      }
      return null;
    }
}
