/*
 * Maps the two access interfaces to their wire strings. serialize and toString give the value, and
 * deserialize and fromValue parse it case-insensitively, returning null when no constant matches.
 */
package io.zalnetia.common.model;

public enum FeInterfaceId {
    FILE_SYSTEM("fileSystem"),
    S3("s3")
    ;

    private final String value;

    FeInterfaceId(String v) {
        value = v;
    }

    public static String serialize(FeInterfaceId id) {
        return id.toString();
    }

    public static FeInterfaceId deserialize(String v) {
        return fromValue(v);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public static FeInterfaceId fromValue(String v) {
      for (FeInterfaceId b : FeInterfaceId.values()) {
        if (b.value.equalsIgnoreCase(v)) {
          return b;
        }
      }
      return null;
    }
}
