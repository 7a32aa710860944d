/*
 * A pair of string bounds, either of which may be null, read from and written to JSON under "min"
 * and "max". MetadataFragment.loadFrom takes them as navigable map keys, where a null bound makes
 * that entry's value the default instead of a range.
 */
package io.zalnetia.core.rocksdb.repository.metadata.fragment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.Objects;

public class StringBounds implements Comparable {
  /**
   * Ignores case and puts null before any string, so bounds with a null min sort first.
   */
  private final static Comparator<String> ORDER = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

  private final String min;
  private final String max;

  @JsonCreator
  public StringBounds(
      @JsonProperty("min") String min,
      @JsonProperty("max") String max
  ) {
    this.min = min;
    this.max = max;
  }

  @JsonProperty("min")
  public String getMin() {
    return min;
  }

  @JsonProperty("max")
  public String getMax() {
    return max;
  }

  @JsonIgnore
  public int compareMin(StringBounds other) {
    return ORDER.compare(min, other.min);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    StringBounds that = (StringBounds) o;
    // Only min counts here, compared case-sensitively, whereas compareTo ignores case: "Abc" and
    // "abc" compare as 0 yet are not equal.
    return Objects.equals(min, that.min);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(min);
  }

  @Override
  public String toString() {
    return String.format("[%s..%s]", min, max);
  }

  @Override
  @JsonIgnore
  public int compareTo(Object o) {
    // Orders by min alone, so two bounds with the same min share one key in a sorted map.
    return compareMin((StringBounds) o);
  }
}
