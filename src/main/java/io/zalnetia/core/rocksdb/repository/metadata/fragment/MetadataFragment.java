package io.zalnetia.core.rocksdb.repository.metadata.fragment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.BoundType;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeMap;
import com.google.common.collect.TreeRangeSet;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.CaseInsensitiveKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Mapping of case-insensitive string range to fragment value,
 * with a default value used while no ranges are mapped.
 */
public class MetadataFragment {
  /**
   * Ranges never overlap. getRanges keys its output by fragment and rangeOf returns any one match,
   * so a fragment mapped by two ranges is fully shown by neither.
   */
  private final RangeMap<CaseInsensitiveKey, Integer> ranges = TreeRangeMap.create();
  /**
   * valueAt returns this only while no ranges exist; unassign, reset, assignRange and loadFrom can
   * replace it.
   */
  private int defaultValue;

  public MetadataFragment() {
    this.defaultValue = 0;
  }

  @JsonCreator
  public MetadataFragment(
      @JsonProperty("1") final Map<Integer, List<String>> ranges,
      @JsonProperty("2") final int defaultValue
  ) {
    // Entries whose list does not hold exactly two keys are dropped. Range.closed throws if the
    // first key sorts above the second.
    ranges.forEach((fragment, range) -> {
      if (range.size() == 2) {
        this.ranges.put(Range.closed(
            new CaseInsensitiveKey(range.get(0)),
            new CaseInsensitiveKey(range.get(1))
        ), fragment);
      }
    });
    this.defaultValue = defaultValue;
  }

  @JsonIgnore
  public MetadataFragment copy() {
    // Goes through the JSON form, so the copy gets its own range map. Bound types are not carried
    // over, so every range comes back closed.
    return new MetadataFragment(getRanges(), defaultValue);
  }

  /**
   * Exposes internal state (ranges) in a JSON-friendly format.
   * Note the order of keys in the map is always lowest-to-highest.
   *
   * @return map of fragments to their ranges, each represented as a list
   */
  @JsonProperty("1") @SuppressWarnings("unused")
  public Map<Integer, List<String>> getRanges() {
    // LinkedHashMap keeps the ascending order of asMapOfRanges. A later range with the same
    // fragment overwrites an earlier one.
    final Map<Integer, List<String>> out = new LinkedHashMap<>();
    ranges.asMapOfRanges().forEach((k, v) -> {
      // Bound types are dropped here. Example: [a..c]=1 and [d..f]=2 become {1=[a, c], 2=[d, f]}.
      out.put(v, Arrays.asList(k.lowerEndpoint().getValue(), k.upperEndpoint().getValue()));
    });
    return out;
  }

  /**
   * Exposes internal state (default value) in a JSON-friendly format.
   *
   * @return the default value if no fragment can be determined
   */
  @JsonProperty("2") @SuppressWarnings("unused")
  public int getDefaultValue() {
    return defaultValue;
  }

  /**
   * Checks for values.
   *
   * @return false if there are non-default-only aka non-uniform sets of values bound at specific keys
   */
  @JsonIgnore
  public boolean isEmpty() {
    // Only explicit ranges count; a default value alone leaves this true.
    return ranges.asMapOfRanges().isEmpty();
  }

  /**
   * Checks for keys.
   * Checks whether the key is assigned explicitly; false for "mapped implicitly to the default value".
   *
   * @param key case-insensitive key
   * @return true if this key is mapped to a value
   */
  @JsonIgnore
  public boolean containsKey(final CaseInsensitiveKey key) {
    // False in gaps, even though valueAt still resolves a fragment there.
    return exactValue(key) != null;
  }

  /**
   * Set-like "add", to be used when a key is brand-new (i.e. !containsKey(key)).
   *
   * @param key the key to assign. if the key already exists, its value is kept.
   */
  @JsonIgnore
  public void assign(final String key) {
    final CaseInsensitiveKey targetKey = new CaseInsensitiveKey(key);
    // On an empty map the key starts a one-key range with the default value. Example: with
    // [b..d]=1 and [h..k]=2, assign("f") gives [b..f]=1, assign("a") gives [a..d]=1 and
    // assign("m") gives [h..m]=2.
    Integer valueForKey = defaultValue;
    if (!isEmpty()) {
      valueForKey = ranges.get(targetKey); // null if no range contains this key -- i.e. an actual "gap".
      if (valueForKey == null) {
        // choose the nearest neighbour below the key, or the first range if there is none
        Map.Entry<Range<CaseInsensitiveKey>, Integer> previous = null;
        for (final Map.Entry<Range<CaseInsensitiveKey>, Integer> ab : ranges.asMapOfRanges().entrySet()) {
          if (previous != null && targetKey.isLessThan(ab.getKey().lowerEndpoint())) {
            // early abort: this range is greater than the key, and the previous range was smaller
            // i.e. the previous is the proper choice
            break;
          } else if (!targetKey.isGreaterThan(ab.getKey().upperEndpoint())) {
            // this range lies above the key with no smaller range before it, use it immediately
            final Range<CaseInsensitiveKey> span = ab.getKey().span(Range.closed(targetKey, targetKey));
            final Integer value = ab.getValue();
            // Coalescing merges the widened range with a touching range of the same fragment.
            ranges.putCoalescing(span, value);
            return;
          } else {
            previous = ab;
          }
        }

        // Holds because the map is non-empty and every pass that neither returns nor breaks sets
        // previous.
        assert previous != null;
        // The span reaches from the range's start up to the key across a gap, so no other range is
        // overwritten.
        final Range<CaseInsensitiveKey> span = previous.getKey().span(Range.closed(targetKey, targetKey));
        final Integer value = previous.getValue();
        ranges.putCoalescing(span, value);
        return;
      }
    }

    // Also reached when the key already lies in a range; coalescing then leaves that range as it
    // was.
    final Range<CaseInsensitiveKey> span = Range.closed(targetKey, targetKey);
    ranges.putCoalescing(span, valueForKey);
  }

  /**
   * Removes a key lying on an endpoint of its range, moving that endpoint to the neighbouring key in the set.
   * If no ranges remain, the removed range's value becomes the default value.
   *
   * @param key the key to remove
   * @param set collection of keys
   */
  @JsonIgnore
  public void unassign(final String key, final NavigableSet<String> set) {
    final CaseInsensitiveKey targetKey = new CaseInsensitiveKey(key);
    // Only a key on an endpoint changes anything. A key inside a range or in a gap is ignored.
    final Map.Entry<Range<CaseInsensitiveKey>, Integer> entry = ranges.getEntry(targetKey);
    if (entry != null) {
      // Example: [b..f]=3 with set {b, d, f}. Unassigning b gives [d..f]=3 and unassigning f gives
      // [b..d]=3. With set {b, f}, unassigning b leaves [f..f]=3.
      final Range<CaseInsensitiveKey> span = entry.getKey();
      final int value = entry.getValue();
      if (targetKey.equals(span.lowerEndpoint())) {
        if (span.lowerEndpoint().equals(span.upperEndpoint())) {
          ranges.remove(span);
        } else {
          final String next = set.higher(key);
          ranges.remove(span);
          if (next != null) {
            final CaseInsensitiveKey nextKey = new CaseInsensitiveKey(next);
            // If the next key lies past the range, no key of the set remains in it and the range
            // is not put back.
            if (!nextKey.isGreaterThan(span.upperEndpoint())) {
              ranges.put(Range.closed(nextKey, span.upperEndpoint()), value);
            }
          }
        }
      } else if (targetKey.equals(span.upperEndpoint())) {
        if (span.lowerEndpoint().equals(span.upperEndpoint())) {
          ranges.remove(span);
        } else {
          final String prev = set.lower(key);
          ranges.remove(span);
          if (prev != null) {
            final CaseInsensitiveKey prevKey = new CaseInsensitiveKey(prev);
            if (!prevKey.isLessThan(span.lowerEndpoint())) {
              ranges.put(Range.closed(span.lowerEndpoint(), prevKey), value);
            }
          }
        }
      }
      // When the last range goes, its fragment becomes the default, so valueAt keeps returning it.
      if (isEmpty()) {
        this.defaultValue = value;
      }
    }
  }

  /**
   * Removes all ranges; the default value is kept.
   */
  @JsonIgnore
  public void clear() {
    if (!isEmpty()) {
      ranges.clear();
    }
  }

  /**
   * Splits the range of a fragment at the given key into a head part, which keeps that fragment,
   * and a tail part, which takes the new fragment. Both parts are trimmed to the keys of the set.
   *
   * @param spanList the fragment whose range is split
   * @param split the fragment assigned to the tail part
   * @param splitThread the key at which the range is split
   * @param splitAtHead true if the key ends the head part, false if it starts the tail part
   * @param set collection of keys
   */
  @JsonIgnore
  public void splitRange(final int spanList, final int split, final String splitThread, boolean splitAtHead, final NavigableSet<String> set) {
    final Range<CaseInsensitiveKey> span = rangeOf(spanList);
    if (span == null) {
      return; // nothing to do: the range doesn't exist any more
    }

    // Both ends are inclusive. The new parts start and end on keys of the set, so endpoints the
    // set lacks are dropped.
    final NavigableSet<String> localSet = set.subSet(
        span.lowerEndpoint().getValue(), true,
        span.upperEndpoint().getValue(), true);

    if (localSet.size() < 2) {
      return; // nothing to do: not enough keys in the range to split it
    }

    // a key at either end of the range decides on which side it stays
    if (splitThread.equalsIgnoreCase(localSet.first())) {
      // Forcing the side at either end keeps both parts non-empty.
      splitAtHead = true;
    } else if (splitThread.equalsIgnoreCase(localSet.last())) {
      splitAtHead = false;
    }

    // Example: keys {a, b, c, d, e} over [a..e]=1. Splitting at c with splitAtHead gives [a..c]=1
    // and [d..e]=2; without it the result is [a..b]=1 and [c..e]=2. Splitting at a gives [a..a]=1
    // and [b..e]=2.
    if (splitAtHead) {
      final String next = localSet.higher(splitThread);
      // If no key follows the split key, the range stays unsplit.
      if (next != null) {
        final Range<CaseInsensitiveKey> head = Range.closed(new CaseInsensitiveKey(localSet.first()), new CaseInsensitiveKey(splitThread));
        final Range<CaseInsensitiveKey> tail = Range.closed(new CaseInsensitiveKey(next), new CaseInsensitiveKey(localSet.last()));
        // The old range goes first, so none of it survives outside the two trimmed parts.
        ranges.remove(span);
        ranges.put(head, spanList);
        ranges.put(tail, split);
      }
    } else {
      final String prev = localSet.lower(splitThread);
      if (prev != null) {
        final Range<CaseInsensitiveKey> head = Range.closed(new CaseInsensitiveKey(localSet.first()), new CaseInsensitiveKey(prev));
        final Range<CaseInsensitiveKey> tail = Range.closed(new CaseInsensitiveKey(splitThread), new CaseInsensitiveKey(localSet.last()));
        ranges.remove(span);
        ranges.put(head, spanList);
        ranges.put(tail, split);
      }
    }
  }

  /**
   * Removes the range containing the given fragment.
   *
   * @param f the fragment
   * @return true if the fragment existed before being removed
   */
  @JsonIgnore
  public boolean removeValue(final int f) {
    // Only the range rangeOf returns is removed; the default value is untouched.
    final Range<CaseInsensitiveKey> span = rangeOf(f);
    if (span == null) {
      return false; // nothing changes
    } else {
      ranges.remove(span);
      return true;
    }
  }

  /**
   * @return all ranges currently mapped
   */
  @JsonIgnore
  public Set<Range<CaseInsensitiveKey>> rangeKeys() {
    // Read-only live view; it reflects later changes.
    return ranges.asMapOfRanges().keySet();
  }

  /**
   * @param f a fragment
   * @return the range associated with that fragment, if it exists
   */
  @JsonIgnore
  public Range<CaseInsensitiveKey> rangeOf(final int f) {
    // Linear scan over all ranges. findAny yields one range even if the fragment has several.
    return ranges.asMapOfRanges().entrySet().stream().filter(e -> e.getValue() == f).map(Map.Entry::getKey).findAny().orElse(null);
  }

  /**
   * @return the fragment with the lowest key, or null if none
   */
  @JsonIgnore
  public Integer firstValue() {
    final Iterator<Integer> iter = ranges.asMapOfRanges().values().iterator();
    return iter.hasNext() ? iter.next() : null;
  }

  /**
   * @return the fragment with the highest key, or null if none
   */
  @JsonIgnore
  public Integer lastValue() {
    final Iterator<Integer> iter = ranges.asDescendingMapOfRanges().values().iterator();
    return iter.hasNext() ? iter.next() : null;
  }

  /**
   * @param range the range to query
   * @return the fragment with the lowest key in the given range, or null if none
   */
  @JsonIgnore
  public Integer firstValueIn(final Range<CaseInsensitiveKey> range) {
    // subRangeMap clips ranges to the query, so a range that only overlaps it still counts.
    final Iterator<Integer> iter = ranges.subRangeMap(range).asMapOfRanges().values().iterator();
    return iter.hasNext() ? iter.next() : null;
  }

  /**
   * @param range the range to query
   * @return the fragment with the highest key in the given range, or null if none
   */
  @JsonIgnore
  public Integer lastValueIn(final Range<CaseInsensitiveKey> range) {
    final Iterator<Integer> iter = ranges.subRangeMap(range).asDescendingMapOfRanges().values().iterator();
    return iter.hasNext() ? iter.next() : null;
  }

  /**
   * @param range the range to query
   * @param test the predicate to run
   * @return the fragment with the lowest key in the given range that passes the predicate, or null if none
   */
  @JsonIgnore
  public Integer firstMatchIn(final Range<CaseInsensitiveKey> range, final IntPredicate test) {
    for (final Integer i : ranges.subRangeMap(range).asMapOfRanges().values()) {
      if (test.test(i)) {
        return i;
      }
    }
    return null;
  }

  /**
   * @param range the range to query
   * @param test the predicate to run
   * @return the fragment with the highest key in the given range that passes the predicate, or null if none
   */
  @JsonIgnore
  public Integer lastMatchIn(final Range<CaseInsensitiveKey> range, final IntPredicate test) {
    for (final Integer i : ranges.subRangeMap(range).asDescendingMapOfRanges().values()) {
      if (test.test(i)) {
        return i;
      }
    }
    return null;
  }

  /**
   * Returns all mapped values.
   *
   * @return all ordered values
   */
  @JsonIgnore
  public Collection<Integer> values() {
    // Read-only live view, in ascending range order.
    return ranges.asMapOfRanges().values();
  }

  /**
   * Returns the full value set limited to the given range.
   *
   * @param restrict a range to restrict to
   * @return all ordered values
   */
  @JsonIgnore
  public Collection<Integer> valuesIn(final Range<CaseInsensitiveKey> restrict) {
    return ranges.subRangeMap(restrict).asMapOfRanges().values();
  }

  /**
   * Returns the exact value for a key, or null.
   *
   * @param key the target key
   * @return the fragment of the range containing that key, or null
   */
  @JsonIgnore
  public Integer exactValue(final CaseInsensitiveKey key) {
    // Null in gaps and on an empty map; no neighbour or default is applied.
    return ranges.get(key);
  }

  /**
   * Returns the fragment at the given key. If no range contains the key, its nearest neighbour is used.
   *
   * @param key the target key
   * @return the fragment to use for that key, or default
   */
  @JsonIgnore
  public int valueAt(final CaseInsensitiveKey key) {
    // Resolves the same neighbour that assign would widen, so assigning a key keeps the value read
    // here. Example: with [b..d]=1 and [h..k]=2, f reads 1, a reads 1 and m reads 2.
    Integer valueForKey = defaultValue;
    if (!isEmpty()) {
      // null if no range contains the key
      valueForKey = ranges.get(key);
      if (valueForKey == null) {
        // choose the neighbour that is below and numerically closest
        Map.Entry<Range<CaseInsensitiveKey>, Integer> previous = null;
        for (final Map.Entry<Range<CaseInsensitiveKey>, Integer> ab : ranges.asMapOfRanges().entrySet()) {
          if (previous != null && key.isLessThan(ab.getKey().lowerEndpoint())) {
            // our old neighbour is now below our bottom, so return it
            return previous.getValue();
          } else if (!key.isGreaterThan(ab.getKey().upperEndpoint())) {
            // this range lies above the key with no smaller range before it: short-circuit early
            return ab.getValue();
          } else {
            // keep looking at continuously larger candidates
            previous = ab;
          }
        }

        // Holds as in assign: the map is non-empty and each pass either returns or sets previous.
        assert previous != null;
        return previous.getValue();
      }
    }

    return valueForKey;
  }

  /**
   * Returns the fragment to use for keys between 'begin' and 'end'.
   *
   * @param begin the head of the desired range
   * @param end the tail of the desired range
   * @param set all keys in the keyspace
   * @return a fragment valid for the given range; defaultValue if no fragments exist
   */
  @JsonIgnore
  public int valueBetween(final CaseInsensitiveKey begin, final CaseInsensitiveKey end, final NavigableSet<String> set) {
    // Unlike valueAt, this can pass over begin's own range. Example: with [b..b]=1 and [f..h]=2,
    // valueBetween(b, d) returns 2 while valueAt(d) returns 1.
    final Map.Entry<Range<CaseInsensitiveKey>, Integer> bracket = ranges.getEntry(begin);
    if (bracket == null) {
      // no range contains 'begin'
      return valueAt(end);
    }

    final Range<CaseInsensitiveKey> beginRange = bracket.getKey();
    if (!begin.equals(beginRange.lowerEndpoint())) {
      // 'begin' lies inside a range, not at its start
      return valueAt(end);
    } else if (begin.equals(beginRange.upperEndpoint())) {
      // we now know the range's min and max are the same
      Integer result;
      if ((result = ranges.subRangeMap(Range.greaterThan(beginRange.upperEndpoint())).get(end)) != null) {
        // a range above 'begin' contains 'end'
        return result;
      }

      Map.Entry<Range<CaseInsensitiveKey>, Integer> previous = null;
      for (final Map.Entry<Range<CaseInsensitiveKey>, Integer> ab : ranges.asMapOfRanges().entrySet()) {
        // Begin's one-key range never answers for the interval. If it is the only range, the
        // default value is returned.
        if (ab.equals(bracket)) {
          continue;
        }

        if (previous != null && end.isLessThan(ab.getKey().lowerEndpoint())) {
          // our old neighbour is now below our bottom, so return it
          break;
        } else if (!end.isGreaterThan(ab.getKey().upperEndpoint())) {
          // this range lies above the key with no smaller range before it: short-circuit early
          return ab.getValue();
        } else {
          // keep looking at continuously larger candidates
          previous = ab;
        }
      }

      return previous == null ? defaultValue : previous.getValue();
    }

    // 'begin' starts a range that extends beyond it
    if (end.isLessThan(begin)) {
      return valueAt(end);
    }

    Integer result;
    if ((result = ranges.subRangeMap(Range.greaterThan(beginRange.upperEndpoint())).get(end)) != null) {
      // a range above begin's range contains 'end'
      return result;
    }

    Map.Entry<Range<CaseInsensitiveKey>, Integer> previous = null;
    for (final Map.Entry<Range<CaseInsensitiveKey>, Integer> ab : ranges.asMapOfRanges().entrySet()) {
      CaseInsensitiveKey lowerEndpoint = ab.getKey().lowerEndpoint();
      // Example: with [a..a]=1, [c..g]=2 and set {a, c, d, g}, valueBetween(c, c) returns 1
      // because c falls before d, the key after begin. valueBetween(c, e) returns 2.
      if (ab.equals(bracket)) {
        // begin's own range is treated as starting at the key after 'begin'
        lowerEndpoint = new CaseInsensitiveKey(set.higher(begin.getValue()));
      }

      if (previous != null && end.isLessThan(lowerEndpoint)) {
        return previous.getValue(); // we made it past begin and came to a head
      } else if (!end.isGreaterThan(ab.getKey().upperEndpoint())) {
        return ab.getValue(); // the range lies above the key with no smaller range before it
      } else {
        previous = ab;
      }
    }

    assert previous != null; // guaranteed beyond begin, therefore there's always a nearest neighbour
    return previous.getValue();
  }

  /**
   * Resets all values to 0 exactly. The overall span of the ranges is retained as a single range.
   */
  @JsonIgnore
  public void reset() {
    // Gaps between ranges are filled too. Example: [b..d]=1 and [h..k]=2 become [b..k]=0.
    if (!isEmpty()) {
      final Range<CaseInsensitiveKey> span = ranges.span();
      ranges.clear();
      ranges.put(span, 0);
    }
    this.defaultValue = 0;
  }

  /**
   * Maps a single fragment over the span of the current ranges and the given keys.
   * If no key qualifies, all ranges are dropped and the fragment becomes the default value.
   *
   * @param fragment the fragment to assign
   * @param pinned true to assign the range even if no key matches the filter
   * @param keys the snapshot's keys
   * @param filter the fragment-based filter to apply over the snapshot
   * @return (fragment,info) pairs for candidates worth considering
   */
  @JsonIgnore
  public Map<Integer, FragmentInfo> assignRange(final int fragment, boolean pinned, NavigableSet<String> keys, final FragmentFilter filter) {
    // keys must carry an explicit comparator; it orders the span's endpoints below.
    assert keys.comparator() != null;

    String begin = null;
    String end = null;
    if (!isEmpty()) {
      final Range<CaseInsensitiveKey> span = ranges.span();
      begin = span.lowerEndpoint().getValue();
      end = span.upperEndpoint().getValue();
    }

    // && binds tighter, so an empty key set always clears and a pinned call skips the filter. The
    // filter reads the ranges as they were before this call.
    if (keys.isEmpty() || !pinned && keys.stream().noneMatch(file -> matchesAt(file, filter))) {
      ranges.clear();
      this.defaultValue = fragment;
      return Map.of();
    } else {
      // keys in the set may lie outside the range
      final String low = begin == null ? keys.first() : CommonUtils.min(begin, keys.first(), keys.comparator());
      final String high = end == null ? keys.last() : CommonUtils.max(end, keys.last(), keys.comparator());
      final Range<CaseInsensitiveKey> span = Range.closed(new CaseInsensitiveKey(low), new CaseInsensitiveKey(high));
      // Summaries are built before the clear, so conflicts are measured against the current
      // ranges.
      final Map<Integer, FragmentInfo> info = buildSummaries(Map.of(span, fragment), keys, filter);
      ranges.clear();
      ranges.put(span, fragment);
      // The default follows the fragment, so it remains the answer once the range is removed.
      this.defaultValue = fragment;
      return info;
    }
  }

  /**
   * Remaps the fragment ranges from the given ranges.
   *
   * @param fragments new ranges to store
   * @param keys the snapshot's keys
   * @param filter the fragment-based filter to apply over the snapshot
   * @return (fragment,info) pairs for candidates worth considering
   */
  @JsonIgnore
  public Map<Integer, FragmentInfo> rebuild(final Collection<FragmentEntry> fragments, final NavigableSet<String> keys, final FragmentFilter filter) {
    // order the entries by their ranges
    final RangeMap<CaseInsensitiveKey, TrimmedSlice> maxima = TreeRangeMap.create();
    // The map only sorts slices by range. Each slice later builds its range from its own min and
    // max, not from the key it was stored under.
    fragments.forEach(fragment -> maxima.put(
        Range.closed(new CaseInsensitiveKey(fragment.getLow()), new CaseInsensitiveKey(fragment.getHigh())),
        new TrimmedSlice(fragment)));

    final Collection<TrimmedSlice> axes = maxima.asMapOfRanges().values();

    TrimmedSlice previous = null;
    // previous is the already widened neighbour, so keys it claimed are not claimed again; next is
    // still unwidened. Example: slices [c..d]=1 and [h..i]=2 with keys {a, c, d, f, h, i, k}
    // become [a..f]=1 and [h..k]=2 when both qualify.
    for (final PeekingIterator<TrimmedSlice> it = Iterators.peekingIterator(axes.iterator()); it.hasNext(); ) {
      final TrimmedSlice candidate = it.next();

      // widen each slice over the keys between its neighbours
      candidate.trimTo(keys, previous, it.hasNext() ? it.peek() : null, file -> matchesAt(file, filter));
      previous = candidate;
    }

    // This local shadows the field. this.ranges keeps the old state until the clear below.
    final Map<Range<CaseInsensitiveKey>, Integer> ranges = new LinkedHashMap<>();
    for (final TrimmedSlice element : axes) {
      ranges.put(element.toRange(), element.getValue());
    }

    final Map<Integer, FragmentInfo> info = buildSummaries(ranges, keys, filter);
    this.ranges.clear();
    // Plain put, not coalescing: adjacent slices with the same fragment stay separate.
    ranges.forEach(this.ranges::put);
    return info;
  }

  /**
   * Once we've got a range, we need to work out which fragments are associated with it, including ranges with gaps.
   *
   * @param ranges input ranges
   * @param keys all live keys
   * @param filter the fragment filter
   * @return (fragment,info) pairs for candidates worth considering
   */
  @JsonIgnore
  private Map<Integer, FragmentInfo> buildSummaries(final Map<Range<CaseInsensitiveKey>, Integer> ranges, final NavigableSet<String> keys, final FragmentFilter filter) {
    final Map<Integer, FragmentInfo> info = new LinkedHashMap<>();
    for (final Map.Entry<Range<CaseInsensitiveKey>, Integer> range : ranges.entrySet()) {
      final Range<CaseInsensitiveKey> key = range.getKey();
      final int fragment = range.getValue();

      // TreeSet keeps conflicts sorted and free of duplicates.
      final Set<Integer> conflicts = new TreeSet<>();
      boolean self;
      // With a filter that accepts unassigned keys, no conflicts are collected.
      if (filter.matchesUnassigned()) {
        // any key in the range counts
        self = hasMemberIn(keys, key);
      } else {
        // other fragments with keys in this range are conflicts;
        // only keys in the parts not covered by current ranges count for this range
        final Map<Range<CaseInsensitiveKey>, Integer> fixed = this.ranges.subRangeMap(key).asMapOfRanges();
        // Example: a new range [a..k] over a current [c..f]=2 leaves gaps [a..c) and (f..k]. A key
        // d makes 2 a conflict; a key b makes self true.
        final RangeSet<CaseInsensitiveKey> gaps = TreeRangeSet.create();
        gaps.add(key);
        for (final Map.Entry<Range<CaseInsensitiveKey>, Integer> otherRange : fixed.entrySet()) {
          final int existingFragment = otherRange.getValue();
          if (existingFragment != fragment && !conflicts.contains(existingFragment) && hasMemberIn(keys, otherRange.getKey())) {
            conflicts.add(existingFragment);
          }
          gaps.remove(otherRange.getKey());
        }

        self = false;
        for (final Range<CaseInsensitiveKey> componentRange : gaps.asRanges()) {
          if (hasMemberIn(keys, componentRange)) {
            self = true;
            break;
          }
        }
      }

      // Ranges with neither own keys nor conflicts are left out of the result.
      if (!self && conflicts.isEmpty()) {
        continue;
      } else {
        info.put(fragment, new FragmentInfo(conflicts, self));
      }
    }
    return info;
  }

  /**
   * Is there at least one member of the set between key.min and key.max?
   *
   * @param keys the key set
   * @param key the key range
   * @return true if there is at least one member of keys falling within the range, honouring its bound types
   */
  private static boolean hasMemberIn(final NavigableSet<String> keys, final Range<CaseInsensitiveKey> key) {
    // keys needs a non-null comparator. Pieces from subRangeMap and gap sets can have open bounds.
    // Example: keys {a, c, f} and range (c..f) give probe f, equal to the open upper end, so
    // false.
    final String endpoint = key.lowerEndpoint().getValue();
    final String probe = key.lowerBoundType() == BoundType.CLOSED ? keys.ceiling(endpoint) : keys.higher(endpoint);
    if (probe == null) {
      return false;
    } else {
      final int comparison = keys.comparator().compare(probe, key.upperEndpoint().getValue());
      // the probe isn't GREATER than the upper endpoint, and also isn't EQUAL-to-the-upper-endpoint and excluded
      return comparison < 0 || comparison == 0 && key.upperBoundType() == BoundType.CLOSED;
    }
  }

  /**
   * @param file the key to check against
   * @param filter the filter to use
   * @return true if the filter accepts the fragment at that key
   */
  @JsonIgnore
  private boolean matchesAt(final String file, final FragmentFilter filter) {
    // Keys outside every range are judged by matchesUnassigned, not by the default value.
    final Integer owner = ranges.get(new CaseInsensitiveKey(file));
    if (owner != null) {
      return filter.matches(owner);
    } else {
      return filter.matchesUnassigned();
    }
  }

  /**
   * Replaces the ranges with the given ones. If any of them lacks a bound, its value becomes
   * the default value and no ranges are kept.
   *
   * @param ranges the seed state ranges
   */
  @JsonIgnore
  public void loadFrom(final NavigableMap<StringBounds, Integer> ranges) {
    // Cleared first, so an entry lacking a bound leaves no ranges at all.
    this.ranges.clear();

    // The first such entry in map order wins; under StringBounds ordering a null min sorts first.
    final Optional<Integer> sentinel = ranges.entrySet().stream()
        .filter(e -> e.getKey().getMin() == null || e.getKey().getMax() == null)
        .findFirst()
        .map(Map.Entry::getValue);
    // Otherwise the default value stays as it was.
    if (sentinel.isPresent()) {
      defaultValue = sentinel.get();
    } else {
      for (final Map.Entry<StringBounds, Integer> entry : ranges.entrySet()) {
        final CaseInsensitiveKey begin = new CaseInsensitiveKey(entry.getKey().getMin());
        final CaseInsensitiveKey end = new CaseInsensitiveKey(entry.getKey().getMax());
        this.ranges.put(Range.closed(begin, end), entry.getValue());
      }
    }
  }

  /**
   * Shrinks the range of a fragment to the first and last keys of the set that lie within it.
   *
   * @param f fragment to adjust
   * @param set the key set
   * @return true if the bounds were constricted
   */
  @JsonIgnore
  public boolean extendRange(final int f, final NavigableSet<String> set) {
    // Only shrinks: both new endpoints are keys of the set inside the old range. Example: [b..h]
    // with set {a, c, f, k} becomes [c..f].
    final Range<CaseInsensitiveKey> r = rangeOf(f);
    if (r == null) {
      return false; // nothing changes
    }
    // smallest key at or above the lower endpoint
    final String lower = set.ceiling(r.lowerEndpoint().getValue());
    if (lower == null || set.comparator().compare(lower, r.upperEndpoint().getValue()) > 0) {
      return false; // nothing changes: no key lies within the range
    }
    // largest key at or below the upper endpoint
    final String upper = set.floor(r.upperEndpoint().getValue());
    if (upper == null || set.comparator().compare(upper, r.lowerEndpoint().getValue()) < 0) {
      return false; // nothing changes
    }
    final Range<CaseInsensitiveKey> replacement = Range.closed(new CaseInsensitiveKey(lower), new CaseInsensitiveKey(upper));
    if (replacement.equals(r)) {
      return false;
    } else {
      ranges.remove(r);
      ranges.put(replacement, f);
      return true;
    }
  }

  /**
   * Widens the only range so that it covers the first and last of the given keys.
   *
   * @param keys the key set
   * @return true if the range changed
   */
  @JsonIgnore
  public boolean collapseTo(final NavigableSet<String> keys) {
    // Only a sole range is widened; with several ranges or none, nothing changes.
    if (keys.isEmpty() || ranges.asMapOfRanges().size() != 1) {
      return false;
    }
    final CaseInsensitiveKey newLower = new CaseInsensitiveKey(keys.first());
    final CaseInsensitiveKey newUpper = new CaseInsensitiveKey(keys.last());
    final Map.Entry<Range<CaseInsensitiveKey>, Integer> soleEntry = ranges.asMapOfRanges().entrySet().iterator().next();
    final Range<CaseInsensitiveKey> fragmentRange = soleEntry.getKey();
    final int fragment = soleEntry.getValue();
    final Range<CaseInsensitiveKey> newRange;
    // Never shrinks. Example: [c..f] with keys a to d becomes [a..f].
    newRange = Range.closed(
        CommonUtils.min(newLower, fragmentRange.lowerEndpoint()),
        CommonUtils.max(newUpper, fragmentRange.upperEndpoint()));

    if (newRange.equals(fragmentRange)) {
      return false;
    } else {
      ranges.clear();
      ranges.put(newRange, fragment);
      return true;
    }
  }

  @Override
  public String toString() {
    if (isEmpty()) {
      return String.format("{ default = %s }", defaultValue);
    } else {
      return ranges.toString();
    }
  }

  /*package*/RangeMap<CaseInsensitiveKey, Integer> getRangeMap() {
    // Returns the field itself, so changes made through it change this object.
    return ranges;
  }

  /**
   * min and max are widened by trimTo; fragment and pinned are fixed.
   */
  private static final class TrimmedSlice {
    private String min;
    private String max;
    private final int fragment;
    private final boolean pinned;

    public TrimmedSlice(String min, String max, int fragment, boolean pinned) {
      // Entries lacking either bound fail here with NullPointerException.
      this.min = Objects.requireNonNull(min);
      this.max = Objects.requireNonNull(max);
      this.fragment = fragment;
      this.pinned = pinned;
    }

    public TrimmedSlice(final FragmentEntry entry) {
      this(entry.getLow(), entry.getHigh(), entry.getValue(), entry.isPinned());
    }

    public void trimTo(final NavigableSet<String> keys, final TrimmedSlice previous, final TrimmedSlice next, final Predicate<String> filter) {
      assert keys.comparator() != null;

      String adjustedMin = min;
      String adjustedMax = max;

      // With no keys the slice keeps its bounds.
      if (!keys.isEmpty()) {
        // prevMin is the key after the previous slice and ownMax the key before the next one.
        // Either is null when no such key exists.
        final String prevMin = previous != null ? keys.higher(previous.max) : keys.first();
        final String ownMax = next != null ? keys.lower(next.min) : keys.last();

        // Pinned slices widen even if no key in the window passes the filter.
        if (pinned || containsMatch(keys, prevMin, ownMax, filter)) {
          if (prevMin != null) {
            // Only widens: the lower of min and prevMin is kept.
            adjustedMin = CommonUtils.min(adjustedMin, prevMin, keys.comparator());
          }
          if (ownMax != null) {
            adjustedMax = CommonUtils.max(adjustedMax, ownMax, keys.comparator());
          }
        }
      }

      min = adjustedMin;
      max = adjustedMax;
    }

    private static boolean containsMatch(final NavigableSet<String> keys, final String start, final String end, final Predicate<String> test) {
      // A window with start past end holds no keys, so it has no match.
      if (start == null || end == null || keys.comparator().compare(start, end) > 0) {
        return false;
      } else {
        for (final String value : keys.subSet(start, true, end, true)) {
          if (test.test(value)) {
            return true;
          }
        }
        return false;
      }
    }

    public Range<CaseInsensitiveKey> toRange() {
      return Range.closed(new CaseInsensitiveKey(min), new CaseInsensitiveKey(max));
    }

    public int getValue() {
      return fragment;
    }
  }
}
