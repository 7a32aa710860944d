package io.zalnetia.common.model.location;

/**
 * Kind of a cache location; the lowercase value is the "type" tag of its JSON form.
 */
public enum FeCacheLocationType {
  LOCAL("local"),
  SMB("smb");

  private final String value;

  FeCacheLocationType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }

  public static FeCacheLocationType fromValue(String value) {
    for (FeCacheLocationType t : FeCacheLocationType.values()) {
      if (t.value.equalsIgnoreCase(value)) {
        return t;
      }
    }
    return null;
  }

  public static String serialize(FeCacheLocationType type) {
    return type.toString();
  }

  public static FeCacheLocationType deserialize(String value) {
    return FeCacheLocationType.fromValue(value);
  }
}
