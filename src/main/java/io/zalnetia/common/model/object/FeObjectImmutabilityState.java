/*
 * Lists an object's immutability states. Each constant has a wire value used by JSON and a
 * readable form used in text output. Each factory of FeObjectImmutability picks one of these, and
 * describe chooses its rows by it.
 */
package io.zalnetia.common.model.object;

public enum FeObjectImmutabilityState {
  IMMUTABLE_BY_ACTION("immutableByAction", "immutable by action"),
  IMMUTABLE_BY_POLICY("immutableByPolicy", "immutable by policy"),
  IMMUTABLE_BY_S3_LOCK("immutableByS3Lock", "immutable by S3 lock"),
  NOT_IMMUTABLE("notImmutable", "not immutable");

  private final String value;
  private final String prettyValue;

  FeObjectImmutabilityState(String value, String prettyValue) {
    this.value = value;
    this.prettyValue = prettyValue;
  }

  /**
   * Throws NullPointerException when given null.
   */
  public static String serialize(FeObjectImmutabilityState value) {
    return value.getValue();
  }

  public static FeObjectImmutabilityState deserialize(String value) {
    return fromValue(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(prettyValue);
  }  public static FeObjectImmutabilityState fromValue(String value) {
    // Compares wire values while ignoring case, so "notimmutable" gives NOT_IMMUTABLE. Null or an
    // unknown string returns null.
    for (FeObjectImmutabilityState val : values()) {
      if (val.value.equalsIgnoreCase(value)) {
        return val;
      }
    }
    return null;
  }


}
