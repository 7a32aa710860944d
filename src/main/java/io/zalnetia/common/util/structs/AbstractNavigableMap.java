package io.zalnetia.common.util.structs;

import com.google.common.collect.ForwardingNavigableMap;
import com.google.common.collect.Iterators;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;

/**
 * Skeleton NavigableMap. Subclasses supply containsKey, get, remove, comparator, and the entry
 * lookups (firstEntry, lastEntry, lowerEntry, floorEntry, ceilingEntry, higherEntry). Key views,
 * ranges and iteration are all built on those methods.
 */
public abstract class AbstractNavigableMap<K, V> extends AbstractMap<K, V>
    implements NavigableMap<K, V> {
  /** {@inheritDoc} */
  @Override
  public abstract boolean containsKey(Object key);

  /** {@inheritDoc} */
  @Override
  public abstract V get(Object key);

  /** {@inheritDoc} */
  @Override
  public abstract V remove(Object key);

  /** {@inheritDoc} */
  @Override
  public int size() {
    // Counting is linear: every call walks the whole entry iterator.
    return Iterators.size(entrySet().iterator());
  }

  @Override
  public K firstKey() {
    // A null from firstEntry means the map is empty.
    Map.Entry<K, V> first = firstEntry();
    if (first == null) {
      throw new NoSuchElementException();
    }
    return first.getKey();
  }

  /**
   * Returns the last key in {@linkplain #lastEntry this map}. If the map is empty, a {@link
   * NoSuchElementException} is thrown. The default implementation returns {@code lastEntry().getKey()}.
   *
   * @see #lastEntry
   * @see #firstKey
   */
  @Override
  public K lastKey() {
    Map.Entry<K, V> last = lastEntry();
    if (last == null) {
      throw new NoSuchElementException();
    }
    return last.getKey();
  }

  /**
   * Returns the largest key in {@linkplain #lastEntry this map} strictly less than the given key,
   * or {@code null} if there is no such key. The default implementation returns
   * {@code lowerEntry(key).getKey()}.
   *
   * @see #lowerEntry
   * @see #floorKey
   */
  @Override
  public K lowerKey(K key) {
    Map.Entry<K, V> entry = lowerEntry(key);
    return entry == null ? null : entry.getKey();
  }

  /**
   * Returns the largest key in {@linkplain #lastEntry this map} less than or equal to the given key,
   * or {@code null} if there is no such key. The default implementation returns
   * {@code floorEntry(key).getKey()}.
   *
   * @see #floorEntry
   * @see #lowerKey
   * @see java.util.TreeMap#floorKey(Object)
   */
  @Override
  public K floorKey(K key) {
    Map.Entry<K, V> entry = floorEntry(key);
    return entry == null ? null : entry.getKey();
  }

  /**
   * Returns the smallest key in {@linkplain #firstEntry this map} greater than or equal to the
   * given key, or {@code null} if there is no such key. The default implementation returns
   * {@code ceilingEntry(key).getKey()}.
   *
   * @see #ceilingEntry
   * @see #higherKey
   */
  @Override
  public K ceilingKey(K key) {
    Map.Entry<K, V> entry = ceilingEntry(key);
    return entry == null ? null : entry.getKey();
  }

  /**
   * Returns the smallest key in {@linkplain #firstEntry this map} strictly greater than the given
   * key, or {@code null} if there is no such key. The default implementation returns
   * {@code higherEntry(key).getKey()}.
   *
   * @see #higherEntry
   * @see #ceilingKey
   */
  @Override
  public K higherKey(K key) {
    Map.Entry<K, V> entry = higherEntry(key);
    return entry == null ? null : entry.getKey();
  }

  /**
   * Removes and returns the key-value mapping associated with the least key in this map, or
   * {@code null} if the map is empty.
   *
   * @see #firstEntry
   * @see #pollLastEntry
   * @see java.util.TreeMap#pollFirstEntry
   */
  @Override
  public Map.Entry<K, V> pollFirstEntry() {
    // The entry is read first and then removed by key. No lock spans the two calls.
    Map.Entry<K, V> entry = firstEntry();
    if (entry != null) {
      remove(entry.getKey());
    }
    return entry;
  }

  /**
   * Removes and returns the key-value mapping associated with the greatest key in this map, or
   * {@code null} if the map is empty.
   *
   * @see #lastEntry
   * @see #pollFirstEntry
   * @see java.util.TreeMap#pollLastEntry
   */
  @Override
  public Map.Entry<K, V> pollLastEntry() {
    Map.Entry<K, V> entry = lastEntry();
    if (entry != null) {
      remove(entry.getKey());
    }
    return entry;
  }

  /**
   * Returns a reverse order view of the mappings contained in this map. In particular, this method
   * returns first the mapping with the greatest key, and last the mapping with the least key.
   *
   * <p>
   * The returned map is backed by this implementation, so changes in the returned map are reflected
   * in this navigable map, and vice versa.
   */
  @Override
  public NavigableMap<K, V> descendingMap() {
    // Guava's ForwardingNavigableMap is used only to reach its StandardDescendingMap. That view
    // builds the reversed order from this map's own navigation methods and stays backed by this
    // map.
    return new ForwardingNavigableMap<K, V>() {
      @Override
      protected NavigableMap<K, V> delegate() {
        return AbstractNavigableMap.this;
      }

      @Override
      public NavigableMap<K, V> descendingMap() {
        return new StandardDescendingMap();
      }
    }.descendingMap();
  }

  /**
   * Returns a navigable set of the keys contained in this map.
   * The {@code iterator} method returns the keys in ascending order.
   */
  @Override
  public NavigableSet<K> navigableKeySet() {
    // Same approach as descendingMap: StandardNavigableKeySet derives the key set from this map's
    // navigation methods.
    return new ForwardingNavigableMap<K, V>() {
      @Override
      protected NavigableMap<K, V> delegate() {
        return AbstractNavigableMap.this;
      }

      @Override
      public NavigableSet<K> navigableKeySet() {
        return new StandardNavigableKeySet();
      }
    }.navigableKeySet();
  }

  /**
   * Returns a reverse order navigable set of the keys contained in this map. The {@code iterator}
   * method returns the keys in descending order. This is equivalent to
   * {@code descendingMap().navigableKeySet()}.
   */
  @Override
  public NavigableSet<K> descendingKeySet() {
    return descendingMap().navigableKeySet();
  }

  @Override
  public SortedMap<K, V> subMap(K fromKey, K toKey) {
    // Follows the SortedMap convention of an inclusive lower bound and an exclusive upper bound.
    // headMap(toKey) is likewise exclusive and tailMap(fromKey) inclusive.
    return subMap(fromKey, true, toKey, false);
  }

  @Override
  public NavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
    return SubRangeMap.newSubRange(this, fromKey, fromInclusive, toKey, toInclusive);
  }

  @Override
  public SortedMap<K, V> headMap(K toKey) {
    return headMap(toKey, false);
  }

  @Override
  public NavigableMap<K, V> headMap(K toKey, boolean inclusive) {
    return SubRangeMap.newHeadRange(this, toKey, inclusive);
  }

  @Override
  public SortedMap<K, V> tailMap(K fromKey) {
    return tailMap(fromKey, true);
  }

  @Override
  public NavigableMap<K, V> tailMap(K fromKey, boolean inclusive) {
    return SubRangeMap.newTailRange(this, fromKey, inclusive);
  }

  /**
   * Returns a set view of the mappings contained in this map.
   *
   * @return a set view of the mappings contained in this map
   */
  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    // Each call returns a new view backed by this map. Iteration steps through firstEntry and then
    // successive higherEntry calls.
    return new EntrySetView<K, V>(this);
  }

  /** View of a key range of a backing navigable map. */
  private static class SubRangeMap<K, V> extends AbstractNavigableMap<K, V> {
    /**
     * With UNBOUNDED, the paired key is null and is never compared.
     */
    private static final int UNBOUNDED = 0;
    private static final int INCLUSIVE = 1;
    private static final int EXCLUSIVE = 2;

    private final NavigableMap<K, V> map;
    private final Comparator<? super K> comparator;
    private final K fromKey;
    private final int fromBoundType;
    private final K toKey;
    private final int toBoundType;

    private SubRangeMap(
        NavigableMap<K, V> map, K fromKey, int fromBoundType, K toKey, int toBoundType) {
      this.map = map;
      // A null comparator from the backing map means natural ordering, so keys must then be
      // Comparable.
      this.comparator = orNatural(map.comparator());
      // A range with fromKey greater than toKey is rejected. Equal keys are allowed; the result is
      // empty unless both bounds are inclusive.
      if (fromBoundType != UNBOUNDED
          && toBoundType != UNBOUNDED
          && this.comparator.compare(fromKey, toKey) > 0) {
        throw new IllegalArgumentException("fromKey > toKey");
      }
      this.fromKey = fromKey;
      this.fromBoundType = fromBoundType;
      this.toKey = toKey;
      this.toBoundType = toBoundType;
    }

    @SuppressWarnings("unchecked")
    private static <K> Comparator<? super K> orNatural(Comparator<? super K> c) {
      return c != null ? c : (Comparator<? super K>) Comparator.naturalOrder();
    }

    static <K, V> NavigableMap<K, V> newSubRange(
        NavigableMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
      return new SubRangeMap<K, V>(map, fromKey, fromInclusive ? INCLUSIVE : EXCLUSIVE, toKey,
          toInclusive ? INCLUSIVE : EXCLUSIVE);
    }

    static <K, V> NavigableMap<K, V> newHeadRange(
        NavigableMap<K, V> map, K toKey, boolean toInclusive) {
      return new SubRangeMap<K, V>(map, null, UNBOUNDED, toKey, toInclusive ? INCLUSIVE : EXCLUSIVE);
    }

    static <K, V> NavigableMap<K, V> newTailRange(
        NavigableMap<K, V> map, K fromKey, boolean fromInclusive) {
      return new SubRangeMap<K, V>(
          map, fromKey, fromInclusive ? INCLUSIVE : EXCLUSIVE, null, UNBOUNDED);
    }

    @Override
    public Comparator<? super K> comparator() {
      // Returns the backing map's comparator, which may be null, while the range checks use the
      // non-null one.
      return map.comparator();
    }

    /**
     * With endpoint true, an exclusive bound also excludes the key equal to it. With endpoint
     * false, that key is accepted. Example for (5, 10]: tooLow(5, true) is true and tooLow(5,
     * false) is false. This lets a nested range reuse an outer exclusive bound only as an
     * exclusive bound.
     */
    private boolean tooLow(K key, boolean endpoint) {
      if (fromBoundType != UNBOUNDED) {
        final int c = comparator.compare(fromKey, key);
        if (fromBoundType == INCLUSIVE ? (c > 0) : (endpoint ? (c >= 0) : (c > 0))) {
          return true;
        }
      }
      return false;
    }

    private boolean tooHigh(K key, boolean endpoint) {
      if (toBoundType != UNBOUNDED) {
        final int c = comparator.compare(key, toKey);
        if (toBoundType == INCLUSIVE ? (c > 0) : (endpoint ? (c >= 0) : (c > 0))) {
          return true;
        }
      }
      return false;
    }

    private boolean inRange(K key, boolean endpoint) {
      return !tooLow(key, endpoint) && !tooHigh(key, endpoint);
    }

    /**
     * Returns null for an entry below the lower bound, so a lookup that lands outside the range
     * reads as "no entry".
     */
    private Map.Entry<K, V> trimLow(Map.Entry<K, V> entry) {
      if (entry != null && fromBoundType != UNBOUNDED) {
        final int c = comparator.compare(fromKey, entry.getKey());
        if (fromBoundType == INCLUSIVE ? (c > 0) : (c >= 0)) {
          return null;
        }
      }
      return entry;
    }

    private Map.Entry<K, V> trimHigh(Map.Entry<K, V> entry) {
      if (entry != null && toBoundType != UNBOUNDED) {
        final int c = comparator.compare(entry.getKey(), toKey);
        if (toBoundType == INCLUSIVE ? (c > 0) : (c >= 0)) {
          return null;
        }
      }
      return entry;
    }

    private Map.Entry<K, V> trim(Map.Entry<K, V> entry) {
      // Lookups on the backing map ignore this range, so their result is checked against both
      // bounds.
      return trimLow(trimHigh(entry));
    }

    @Override
    public boolean containsKey(Object key) {
      // Keys outside the range count as absent: get and remove return null and leave the backing
      // map unchanged. The cast is unchecked, so a key of the wrong type fails inside the
      // comparator.
      return inRange((K) key, true) && map.containsKey(key);
    }

    @Override
    public V get(Object key) {
      return inRange((K) key, true) ? map.get(key) : null;
    }

    @Override
    public V remove(Object key) {
      return inRange((K) key, true) ? map.remove(key) : null;
    }

    @Override
    public Entry<K, V> lowerEntry(K key) {
      return tooHigh(key, false) ? lastEntry() : trim(map.lowerEntry(key));
    }

    @Override
    public Entry<K, V> floorEntry(K key) {
      return tooHigh(key, true) ? lastEntry() : trim(map.floorEntry(key));
    }

    @Override
    public Entry<K, V> ceilingEntry(K key) {
      return tooLow(key, true) ? firstEntry() : trim(map.ceilingEntry(key));
    }

    @Override
    public Entry<K, V> higherEntry(K key) {
      return tooLow(key, false) ? firstEntry() : trim(map.higherEntry(key));
    }

    @Override
    public Entry<K, V> firstEntry() {
      // The search starts at the lower bound (ceiling if inclusive, higher if exclusive), and a
      // result past the upper bound is dropped. Example: for [5, 10) over keys {3, 12},
      // ceilingEntry(5) is 12, which trimHigh turns into null.
      switch (fromBoundType) {
        case UNBOUNDED:
          return trimHigh(map.firstEntry());
        case INCLUSIVE:
          return trimHigh(map.ceilingEntry(fromKey));
        default:
          return trimHigh(map.higherEntry(fromKey));
      }
    }

    @Override
    public Entry<K, V> lastEntry() {
      // Mirrors firstEntry: the search starts at the upper bound, and a result below the lower
      // bound is dropped.
      switch (toBoundType) {
        case UNBOUNDED:
          return trimLow(map.lastEntry());
        case INCLUSIVE:
          return trimLow(map.floorEntry(toKey));
        default:
          return trimLow(map.lowerEntry(toKey));
      }
    }

    /**
     * An UNBOUNDED side inherits this view's bound, so a nested range never widens past this one.
     * Explicit bounds outside this range throw IllegalArgumentException. The new view wraps the
     * backing map directly, so nesting does not stack wrappers.
     */
    private NavigableMap<K, V> subRange(K from, int fromBound, K to, int toBound) {
      if (fromBound == UNBOUNDED) {
        from = this.fromKey;
        fromBound = this.fromBoundType;
      } else {
        if (!inRange(from, fromBound == INCLUSIVE)) {
          throw new IllegalArgumentException("fromKey out of range");
        }
      }
      if (toBound == UNBOUNDED) {
        to = this.toKey;
        toBound = this.toBoundType;
      } else {
        if (!inRange(to, toBound == INCLUSIVE)) {
          throw new IllegalArgumentException("toKey out of range");
        }
      }

      return new SubRangeMap<K, V>(map, from, fromBound, to, toBound);
    }

    @Override
    public NavigableMap<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
      return subRange(fromKey, fromInclusive ? INCLUSIVE : EXCLUSIVE, toKey,
          toInclusive ? INCLUSIVE : EXCLUSIVE);
    }

    @Override
    public NavigableMap<K, V> headMap(K toKey, boolean inclusive) {
      return subRange(null, UNBOUNDED, toKey, inclusive ? INCLUSIVE : EXCLUSIVE);
    }

    @Override
    public NavigableMap<K, V> tailMap(K fromKey, boolean inclusive) {
      return subRange(fromKey, inclusive ? INCLUSIVE : EXCLUSIVE, null, UNBOUNDED);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
      // Iteration begins at this view's firstEntry, then steps through the backing map's
      // higherEntry, stopping at the first key past the upper bound. The lower bound needs no
      // recheck because keys only increase.
      return new EntrySetView<K, V>(this) {
        @Override
        protected Map.Entry<K, V> nextEntry(Map.Entry<K, V> curr) {
          return trimHigh(map.higherEntry(curr.getKey()));
        }
      };
    }
  }

  /**
   * A set view of the mappings contained in a navigable map, iterated from the first entry
   * onwards through successive higher entries.
   */
  public static class EntrySetView<K, V> extends AbstractSet<Map.Entry<K, V>> {
    private final NavigableMap<K, V> map;

    public EntrySetView(NavigableMap<K, V> map) {
      this.map = map;
    }

    /**
     * firstEntry and nextEntry are hooks that let subclasses change where iteration starts and
     * how it steps.
     */
    protected Map.Entry<K, V> firstEntry() {
      return this.map.firstEntry();
    }

    protected Map.Entry<K, V> nextEntry(Map.Entry<K, V> curr) {
      return this.map.higherEntry(curr.getKey());
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
      return new Iterator() {
        // next is looked up eagerly: at creation, and again on each advance. The successor is
        // found by key, so removing the current entry does not disturb iteration.
        Map.Entry<K, V> last = null;
        Map.Entry<K, V> next = firstEntry();

        @Override
        public boolean hasNext() {
          return next != null;
        }

        public Map.Entry<K, V> advance() {
          if (!hasNext()) {
            throw new NoSuchElementException();
          }
          last = next;
          next = nextEntry(next);
          return last;
        }

        @Override
        public void remove() {
          // remove is allowed once per next. last is cleared afterwards, so a second call throws
          // IllegalStateException.
          if (last == null) {
            throw new IllegalStateException();
          }
          map.remove(last.getKey());
          last = null;
        }

        @Override
        public Object next() {
          return advance();
        }
      };
    }

    @Override
    public int size() {
      // Delegates to the map. For maps relying on AbstractNavigableMap.size, this is a full walk.
      return map.size();
    }

    @Override
    public boolean contains(Object o) {
      if (o instanceof Map.Entry) {
        Map.Entry<K, V> entry = (Map.Entry<K, V>) o;
        K key = entry.getKey();
        // Both the key and an equal value must be present, with nulls counting as equal. The
        // containsKey check tells a null value apart from a missing key.
        return map.containsKey(key) && Objects.equals(map.get(key), entry.getValue());
      }
      return false;
    }

    @Override
    public boolean remove(Object o) {
      if (o instanceof Map.Entry) {
        Map.Entry<K, V> entry = (Map.Entry<K, V>) o;
        K key = entry.getKey();
        if (map.containsKey(key) && Objects.equals(map.get(key), entry.getValue())) {
          map.remove(key);
          return true;
        }
      }
      return false;
    }
  }

}
