/*
 * Holds one versioned set of child names, each mapped to a CacheValue pair, in a concurrent
 * skip-list map ordered case-insensitively, so "Foo" and "foo" share one key. A new map draws its
 * version from a shared IdGenerator, and setKey overwrites it with the key supplied through
 * KeyBearing. For JSON the entries travel as three parallel arrays (names, first values, second
 * values) in key order. The creator constructor wraps those arrays in a sorted-map view and copies
 * it into a fresh skip-list map.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Iterators;

import io.zalnetia.KeyBearing;
import io.zalnetia.core.rocksdb.repository.IdGenerator;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class ChildrenMap extends KeyBearing {
  /**
   * Shared with ChildrenBlockEntry so block bounds are compared in the same order as the keys
   * here.
   */
  public static final Comparator<String> caseInsensitiveOrder = String.CASE_INSENSITIVE_ORDER;
  private static final IdGenerator versionSource = new IdGenerator();

  private long version;
  private final NavigableMap<String, CacheValue> entries;

  public ChildrenMap() {
    this.version = versionSource.next();
    this.entries = newEntryMap();
  }

  @JsonCreator
  public ChildrenMap(
      @JsonProperty("1") String[] names,
      @JsonProperty("2") long[] firstValues,
      @JsonProperty("3") long[] secondValues) {
    this.entries = copyEntries(new EntriesSortedMap(names, firstValues, secondValues));
  }

  @JsonIgnore
  public long getVersion() {
    return version;
  }

  @JsonProperty("1")
  public String[] getNames() {
    // The three array getters walk the same sorted map, so index i in each array belongs to the
    // same child.
    return entries.keySet().toArray(String[]::new);
  }

  @JsonProperty("2")
  public long[] getFirstValues() {
    return entries.values().stream().mapToLong(CacheValue::getFirst).toArray();
  }

  @JsonProperty("3")
  public long[] getSecondValues() {
    return entries.values().stream().mapToLong(CacheValue::getSecond).toArray();
  }

  @JsonIgnore
  public NavigableMap<String, CacheValue> getEntries() {
    // Returns the live map, not a copy; changes through it alter this object and what the getters
    // serialize.
    return entries;
  }

  @JsonIgnore
  public NavigableSet<String> getNameSet() {
    return entries.navigableKeySet();
  }

  @Override
  @JsonIgnore
  protected void setKey(Object key) {
    // Expects a Long key; any other type fails the cast with ClassCastException.
    version = (Long) key;
  }

  private static NavigableMap<String, CacheValue> newEntryMap() {
    return new ConcurrentSkipListMap<>(caseInsensitiveOrder);
  }

  private static NavigableMap<String, CacheValue> copyEntries(
      EntriesSortedMap entriesSortedMap) {
    // The skip-list copy constructor takes the view's comparator and adds its entries in iteration
    // order, so the names must already be in case-insensitive order, as getNames writes them.
    return new ConcurrentSkipListMap<>(entriesSortedMap);
  }

  // Read-only sorted view over the deserialized arrays; only used to seed the skip-list map.
  private static final class EntriesSortedMap extends AbstractMap<String, CacheValue>
      implements SortedMap<String, CacheValue> {
    private final Set<Map.Entry<String, CacheValue>> entries;

    public EntriesSortedMap(String[] names, long[] firstValues, long[] secondValues) {
      this.entries = new EntryArraySet(names, firstValues, secondValues);
    }

    @Override
    public Comparator<? super String> comparator() {
      return caseInsensitiveOrder;
    }

    @Override
    public Set<Map.Entry<String, CacheValue>> entrySet() {
      return entries;
    }

    /**
     * The navigation methods all throw; seeding the copy needs only comparator and entrySet.
     */
    public SortedMap<String, CacheValue> subMapRange(String fromKey, String toKey) {
      throw new UnsupportedOperationException("not supposed to be called");
    }

    public SortedMap<String, CacheValue> headMapTo(String toKey) {
      throw new UnsupportedOperationException("not supposed to be called");
    }

    public SortedMap<String, CacheValue> tailMapFrom(String fromKey) {
      throw new UnsupportedOperationException("not supposed to be called");
    }

    public String firstName() {
      throw new UnsupportedOperationException("not supposed to be called");
    }

    public String lastName() {
      throw new UnsupportedOperationException("not supposed to be called");
    }

    @Override
    public String lastKey() {
      return lastName();
    }

    @Override
    public String firstKey() {
      return firstName();
    }

    @Override
    public SortedMap<String, CacheValue> tailMap(String fromKey) {
      return tailMapFrom(fromKey);
    }

    @Override
    public SortedMap<String, CacheValue> headMap(String toKey) {
      return headMapTo(toKey);
    }

    @Override
    public SortedMap<String, CacheValue> subMap(String fromKey, String toKey) {
      return subMapRange(fromKey, toKey);
    }
  }

  private static final class EntryArraySet
      extends AbstractSet<Map.Entry<String, CacheValue>> {
    private final Map.Entry<String, CacheValue>[] entryArray;

    @SuppressWarnings("unchecked")
    public EntryArraySet(String[] names, long[] firstValues, long[] secondValues) {
      // Uses the shortest of the three arrays, so extra trailing items are dropped: names of
      // length 3 with value arrays of length 2 yield 2 entries.
      var len = Math.min(names.length, Math.min(firstValues.length, secondValues.length));
      entryArray = new Map.Entry[len];
      for (int i = 0; i < len; i++) {
        entryArray[i] =
            Map.entry(names[i], new CacheValue(firstValues[i], secondValues[i]));
      }
    }

    @Override
    public int size() {
      return entryArray.length;
    }

    @Override
    public Iterator<Map.Entry<String, CacheValue>> iterator() {
      // Iterates the entries in array order without copying them.
      return Iterators.forArray(entryArray);
    }
  }
}
