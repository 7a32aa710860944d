/*
 * Wraps a non-null string so that equality, hashing and ordering all ignore case, which lets it
 * serve as a key in hash or sorted maps.
 */
package io.zalnetia.common.util.structs;

import java.util.Locale;
import java.util.Objects;

public class CaseInsensitiveKey implements Comparable {
  private final String value;

  public CaseInsensitiveKey(String value) {
    this.value = Objects.requireNonNull(value);
  }

  public String getValue() {
    return this.value;
  }

  public int compareIgnoreCase(CaseInsensitiveKey other) {
    return this.value.compareToIgnoreCase(other.value);
  }

  public boolean isLessThan(CaseInsensitiveKey other) {
    return compareIgnoreCase(other) < 0;
  }

  public boolean isGreaterThan(CaseInsensitiveKey other) {
    return compareIgnoreCase(other) > 0;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof CaseInsensitiveKey
        && this.value.equalsIgnoreCase(((CaseInsensitiveKey) obj).value);
  }

  @Override
  public int hashCode() {
    // Upper- then lower-casing in the root locale folds case, so strings that equalsIgnoreCase
    // treats as equal also hash alike. For example, "Key" and "KEY" both hash as "key".
    return this.value.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
  }

  @Override
  public String toString() {
    return getValue();
  }

  @Override
  public int compareTo(Object obj) {
    return compareIgnoreCase((CaseInsensitiveKey) obj);
  }
}
