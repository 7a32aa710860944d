package io.zalnetia.common.model.location;

/**
 * The kind of a file-sync job source. The lowercase value is the serialized form; fromValue
 * accepts any casing of it and returns null for anything else.
 */
public enum FeJobSourceType {
  LOCAL("local"),
  S3("s3"),
  SMB("smb");

  private final String value;

  FeJobSourceType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }

  public static FeJobSourceType fromValue(String value) {
    for (FeJobSourceType t : FeJobSourceType.values()) {
      if (t.value.equalsIgnoreCase(value)) {
        return t;
      }
    }
    return null;
  }

  public static String serialize(FeJobSourceType type) {
    return type.toString();
  }

  public static FeJobSourceType deserialize(String value) {
    return FeJobSourceType.fromValue(value);
  }
}
