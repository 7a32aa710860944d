/*
 * Names the two kinds of S3 scope, each carrying the lower-case string used in JSON. serialize and
 * toString both return that string.
 */
package io.zalnetia.common.model.interfaceSettings;

public enum FeS3ScopeType {
  BUCKET("bucket"),
  ENDPOINT("endpoint");

  private final String value;

  FeS3ScopeType(String value) {
    this.value = value;
  }

  public static String serialize(FeS3ScopeType value) {
    return value.toString();
  }

  public static FeS3ScopeType deserialize(String value) {
    return FeS3ScopeType.fromValue(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  /**
   * Case is ignored, so "BUCKET" gives BUCKET; null or unknown text returns null.
   */
  public static FeS3ScopeType fromValue(String value) {
    for (FeS3ScopeType b : FeS3ScopeType.values()) {
      if (b.value.equalsIgnoreCase(value)) {
        return b;
      }
    }
    return null;
  }
}
