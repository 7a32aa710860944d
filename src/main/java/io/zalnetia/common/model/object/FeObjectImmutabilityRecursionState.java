/*
 * Lists how an object stands toward recursive immutability: owning it, inheriting it, or not
 * recursive. Each constant has a wire value for JSON and a readable form for toString.
 */
package io.zalnetia.common.model.object;

public enum FeObjectImmutabilityRecursionState {
  RECURSIVE_OWNER("recursiveOwner", "recursive owner"),
  RECURSIVE_INHERITED("recursiveInherited", "recursive inherited"),
  NOT_RECURSIVE("notRecursive", "not recursive");

  private final String value;
  private final String prettyValue;

  FeObjectImmutabilityRecursionState(String value, String prettyValue) {
    this.value = value;
    this.prettyValue = prettyValue;
  }

  /**
   * Throws NullPointerException when given null.
   */
  public static String serialize(FeObjectImmutabilityRecursionState value) {
    return value.getValue();
  }

  public static FeObjectImmutabilityRecursionState deserialize(String value) {
    return fromValue(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(prettyValue);
  }  public static FeObjectImmutabilityRecursionState fromValue(String value) {
    // Looks up the wire value while ignoring case, so "RECURSIVEOWNER" gives RECURSIVE_OWNER. Null
    // or unknown input returns null.
    for (FeObjectImmutabilityRecursionState val : values()) {
      if (val.value.equalsIgnoreCase(value)) {
        return val;
      }
    }
    return null;
  }


}
