/*
 * Lists an object's rehydration progress as undone, in progress or completed. Each constant has a
 * wire value for JSON and a readable form for toString.
 */
package io.zalnetia.common.model.object;

public enum FeObjectRehydrationState {
  UNDONE("undone", "undone"),
  IN_PROGRESS("inProgress", "in progress"),
  COMPLETED("completed", "completed");

  private final String value;
  private final String prettyValue;

  FeObjectRehydrationState(String value, String prettyValue) {
    this.value = value;
    this.prettyValue = prettyValue;
  }

  /**
   * Throws NullPointerException when given null.
   */
  public static String serialize(FeObjectRehydrationState value) {
    return value.getValue();
  }

  public static FeObjectRehydrationState deserialize(String value) {
    return fromValue(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(prettyValue);
  }  public static FeObjectRehydrationState fromValue(String value) {
    // Matches the wire value while ignoring case, so "INPROGRESS" gives IN_PROGRESS. A null or
    // unknown string returns null.
    for (FeObjectRehydrationState val : values()) {
      if (val.value.equalsIgnoreCase(value)) {
        return val;
      }
    }
    return null;
  }


}
