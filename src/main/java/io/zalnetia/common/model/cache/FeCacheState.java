/*
 * Lists the cache states with their lower-case wire strings and converts between them; lookup is a
 * case-insensitive linear scan over the constants.
 */
package io.zalnetia.common.model.cache;

public enum FeCacheState {
  /**
   * The cache is working.
   */
  ACTIVE("active"),
  /**
   * The cache is currently disconnected.
   */
  DISCONNECTED("disconnected"),
  /**
   * The cache is being removed.
   */
  REMOVING("removing");
  private final String value;

  private FeCacheState(String value) {
    this.value = value;
  }

  /**
   * The argument must not be null; the converters check for null before calling.
   */
  public static String serialize(FeCacheState value) {
    return value.toString();
  }

  public static FeCacheState deserialize(String value) {
    return fromValue(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  public static FeCacheState fromValue(String value) {
    for (FeCacheState e : values()) {
      if (e.value.equalsIgnoreCase(value)) {
        return e;
      }
    }
    // Reached for an unknown string or a null input, since equalsIgnoreCase(null) is false.
    return null;
  }
}
