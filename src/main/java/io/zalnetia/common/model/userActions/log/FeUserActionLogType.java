/*
 * Enumerates three log types, each paired with a lowercase string value that serves as its JSON
 * form.
 */
package io.zalnetia.common.model.userActions.log;

public enum FeUserActionLogType {
  /**
   * Action applied to an object
   */
  OBJECT("object"),

  /**
   * Action applied to a cache
   */
  CACHE("cache"),

  /**
   * Action applied to a volume
   */
  VOLUME("volume");

  private final String value;

  FeUserActionLogType(String value) {
    this.value = value;
  }

  /**
   * Uses toString, which returns the stored value, so OBJECT serializes to "object"; a null
   * argument throws NullPointerException.
   */
  public static String serialize(FeUserActionLogType v) {
    return v.toString();
  }

  public static FeUserActionLogType deserialize(String s) {
    return fromValue(s);
  }

  public String getValue() {
    return this.value;
  }

  @Override
  public String toString() {
    return String.valueOf(this.value);
  }

  /**
   * Matching ignores case, so "Cache" gives CACHE. An unknown string or null returns null rather
   * than throwing.
   */
  public static FeUserActionLogType fromValue(String value) {
    for (FeUserActionLogType item : FeUserActionLogType.values()) {
      if (item.value.equalsIgnoreCase(value)) return item;
    }
    return null;
  }
}
