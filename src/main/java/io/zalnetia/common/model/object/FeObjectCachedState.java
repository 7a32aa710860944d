/*
 * Lists whether an object is cached. Each constant has a wire value used in JSON and a readable
 * form returned by toString.
 */
package io.zalnetia.common.model.object;

public enum FeObjectCachedState {
  CACHED("cached", "cached"),
  NOT_CACHED("notCached", "not cached");

  private final String value;
  private final String prettyValue;

  FeObjectCachedState(String value, String prettyValue) {
    this.value = value;
    this.prettyValue = prettyValue;
  }

  /**
   * Throws NullPointerException when given a null constant.
   */
  public static String serialize(FeObjectCachedState value) {
    return value.getValue();
  }

  public static FeObjectCachedState deserialize(String value) {
    return fromValue(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(prettyValue);
  }  public static FeObjectCachedState fromValue(String value) {
    // Matches the wire value while ignoring case, so "NOTCACHED" gives NOT_CACHED. A null or
    // unknown string returns null rather than throwing.
    for (FeObjectCachedState val : values()) {
      if (val.value.equalsIgnoreCase(value)) {
        return val;
      }
    }
    return null;
  }


}
