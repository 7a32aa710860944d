/*
 * Immutable record of one fragment value, the low and high keys of its range and a pinned flag;
 * MetadataFragment.rebuild turns a collection of these into ranges widened over neighbouring keys.
 */
package io.zalnetia.core.rocksdb.repository.metadata.fragment;

import java.util.Objects;

public class FragmentEntry {
  private final int value;
  private final String low;
  private final String high;
  private final boolean pinned;

  public FragmentEntry(int value, String low, String high, boolean pinned) {
    this.value = value;
    this.low = low;
    this.high = high;
    this.pinned = pinned;
  }

  public FragmentEntry(int value, StringBounds bounds, boolean pinned) {
    this(value, bounds.getMin(), bounds.getMax(), pinned);
  }

  public String getLow() {
    return low;
  }

  public String getHigh() {
    return high;
  }

  public int getValue() {
    return value;
  }

  public boolean isPinned() {
    return pinned;
  }

  /**
   * Equality and the hash use only the value, so entries with the same value but different bounds
   * or pinned flags are equal, and a HashSet keeps just one.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    FragmentEntry that = (FragmentEntry) o;
    return value == that.value;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    // Prints, for example, [a..f]=3.
    return String.format("[%s..%s]=%s", low, high, value);
  }
}
