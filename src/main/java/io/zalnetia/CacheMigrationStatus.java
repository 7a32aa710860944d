/*
 * Immutable pair of source and target cache levels that describes the running migration,
 * serialized to JSON under the keys "1" and "2".
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class CacheMigrationStatus  {
  private final int fromLevel;
  private final int toLevel;

  /**
   * The creator uses the same keys as the getters, so a serialized status reads back unchanged.
   */
  @JsonCreator
  public CacheMigrationStatus(
      @JsonProperty("1") int fromLevel,
      @JsonProperty("2") int toLevel) {
    this.fromLevel = fromLevel;
    this.toLevel = toLevel;
  }

  @JsonProperty("1")
  public int fromLevel() {
    return fromLevel;
  }

  @JsonProperty("2")
  public int toLevel() {
    return toLevel;
  }

  @Override
  public String toString() {
    return "CacheMigrationStatus[" +
        "fromLevel=" + fromLevel + ", " +
        "toLevel=" + toLevel + ']';
  }

}
