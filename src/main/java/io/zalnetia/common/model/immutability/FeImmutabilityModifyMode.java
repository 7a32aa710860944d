/*
 * Lists the allowed modification modes, each pairing a JSON wire value with readable text.
 * serialize and deserialize map to and from the wire value, while toString gives the readable
 * text.
 */
package io.zalnetia.common.model.immutability;

public enum FeImmutabilityModifyMode {
  OFF("off", "no modification"),

  FULL("full", "full modification"),

  APPEND_ONLY("appendOnly", "append only");

  private final String value;
  private final String prettyValue;

  FeImmutabilityModifyMode(String value, String prettyValue) {
    this.value = value;
    this.prettyValue = prettyValue;
  }

  public static String serialize(FeImmutabilityModifyMode value) {
    return value.getValue();
  }

  public static FeImmutabilityModifyMode deserialize(String value) {
    return FeImmutabilityModifyMode.fromValue(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(prettyValue);
  }

  /**
   * Matching ignores case, so "APPENDONLY" gives APPEND_ONLY; unknown text or null input returns
   * null.
   */
  public static FeImmutabilityModifyMode fromValue(String value) {
    for (FeImmutabilityModifyMode b : FeImmutabilityModifyMode.values()) {
      if (b.value.equalsIgnoreCase(value)) {
        return b;
      }
    }
    return null;
  }
}
