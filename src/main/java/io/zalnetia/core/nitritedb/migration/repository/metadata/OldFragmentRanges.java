package io.zalnetia.core.nitritedb.migration.repository.metadata;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.CaseInsensitiveKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;

/**
 * Used to map ranges of Keys to Fragments. When an actual key is added to this set, the range is
 * extended in order to accept it.
 *
 */
public class OldFragmentRanges {
    // Range -> fragment index
    private final RangeMap<CaseInsensitiveKey, Integer> rangeMap;

    /**
     * Used only while the range map is empty. It starts at 0, and removeKey and resetFromRemote
     * change it.
     */
    private int defaultFragmentIndex;

    public OldFragmentRanges() {
        this.rangeMap = TreeRangeMap.create();
        this.defaultFragmentIndex = 0;
    }

    /**
     * Fragment index is the key of the result, so each fragment keeps at most one range. If one
     * index owns several ranges, the later one in ascending key order wins. Entries follow
     * ascending range order.
     */
    public Map<Integer, List<String>> serialize() {
        // Be sure we preserve insertion order
        final var result = new LinkedHashMap<Integer, List<String>>();
        rangeMap
                .asMapOfRanges()
                .forEach(
                        (k, v) -> {
                            // Every range stored here is closed or a span of closed ranges, so
                            // both endpoints exist.
                            result.put(v, Arrays.asList(k.lowerEndpoint().getValue(), k.upperEndpoint().getValue()));
                        });
        return result;
    }

    /**
     * Overlapping entries overwrite each other in the iteration order of data. The default
     * fragment index is left unchanged.
     */
    public void deserialize(final Map<Integer, List<String>> data) {
        rangeMap.clear();
        if (data == null) {
            return;
        }

        data.forEach(
                (k, v) -> {
                    // Entries that are not exactly [lower, upper] are skipped. Range.closed throws
                    // if lower sorts after upper.
                    if (v.size() == 2) {
                        rangeMap.put(
                                Range.closed(new CaseInsensitiveKey(v.get(0)), new CaseInsensitiveKey(v.get(1))),
                                k);
                    }
                });
    }

    public int getDefaultFragmentIndex() {
        return defaultFragmentIndex;
    }

    /**
     * This is used ONLY when adding keys locally. Updates the RangeMap by adding the key and
     * possibly extending the TreeRange.
     *
     * <p>No optimization to reduce the list of Ranges is implemented, manual intervention needed.
     *
     * @param key the key
     */
    public void putKey(final String key) {
        // A key inside a range keeps that range. A key before every range extends the first range
        // down. A key in a gap or past the end extends the range below it. Example: with [b,d]->1
        // and [m,p]->2, "g" gives [b,g]->1, "a" gives [a,d]->1, and "z" gives [m,z]->2.
        final CaseInsensitiveKey k = new CaseInsensitiveKey(key);

        Integer fragmentIndex = defaultFragmentIndex;
        // If the map is not empty and no range contains the key, extend the closest range
        if (!rangeMap.asMapOfRanges().isEmpty() && (fragmentIndex = rangeMap.get(k)) == null) {
            Entry<Range<CaseInsensitiveKey>, Integer> lastElementSeen = null;

            for (final var e : rangeMap.asMapOfRanges().entrySet()) {
                if (lastElementSeen != null && k.isLessThan(e.getKey().lowerEndpoint())) {
                    break;
                }

                // Because the key is in no range, this can only match the first range when the key
                // sorts below it. Later ranges break out earlier.
                if (!k.isGreaterThan(e.getKey().upperEndpoint())) {
                    final var rangeToAdd = e.getKey().span(Range.closed(k, k));
                    final var fragmentToInsertIndex = e.getValue();
                    // The span covers the old range, so it replaces it. putCoalescing also merges
                    // with touching ranges of the same fragment.
                    rangeMap.putCoalescing(rangeToAdd, fragmentToInsertIndex);

                    return;
                }

                lastElementSeen = e;
            }

            // The map is non-empty and the loop did not return, so at least one entry was
            // recorded.
            assert lastElementSeen != null;
            final var rangeToAdd = lastElementSeen.getKey().span(Range.closed(k, k));
            final var fragmentToInsertIndex = lastElementSeen.getValue();
            rangeMap.putCoalescing(rangeToAdd, fragmentToInsertIndex);
            return;
        }

        // either the map is empty (default fragment) or the key is already included in a range
        // that belongs to a fragment
        final var rangeToAdd = Range.closed(k, k);
        // For a key already covered, [k,k] with the same index coalesces into its range, leaving
        // the map unchanged.
        rangeMap.putCoalescing(rangeToAdd, fragmentIndex);
    }

    /**
     * Removes keys from ranges. This is used ONLY when removing keys locally.
     *
     * <p>Removing a key means reducing the size of an existing range when the key is one of its
     * endpoints. Ranges are NOT split automatically.
     *
     * @param key the key being removed
     */
    public void removeKey(final String key, final NavigableSet<String> allKeys) {
        final CaseInsensitiveKey k = new CaseInsensitiveKey(key);
        final Entry<Range<CaseInsensitiveKey>, Integer> rangeEntry = rangeMap.getEntry(k);

        if (rangeEntry != null) {
            final Range<CaseInsensitiveKey> range = rangeEntry.getKey();
            final int fragmentIndex = rangeEntry.getValue();

            if (k.equals(range.lowerEndpoint())) {
                rangeMap.remove(range);
                final var nextKey = allKeys.higher(key);
                if (nextKey != null) {
                    final var nextCaseKey = new CaseInsensitiveKey(nextKey);
                    // just being safe of key ordering, this should never happen
                    // if `key` is actually part of ALL and RANGES are valid.
                    if (!nextCaseKey.isGreaterThan(range.upperEndpoint())) {
                        final Range<CaseInsensitiveKey> newRange =
                                Range.closed(nextCaseKey, range.upperEndpoint());
                        rangeMap.put(newRange, fragmentIndex);
                    }
                }
            } else if (k.equals(range.upperEndpoint())) {
                rangeMap.remove(range);
                final var prevKey = allKeys.lower(key);
                if (prevKey != null) {
                    final var prevCaseKey = new CaseInsensitiveKey(prevKey);
                    if (!prevCaseKey.isLessThan(range.lowerEndpoint())) {
                        final Range<CaseInsensitiveKey> newRange =
                                Range.closed(range.lowerEndpoint(), prevCaseKey);
                        rangeMap.put(newRange, fragmentIndex);
                    }
                }
            }
            // else we would split into two....

            // if map is going to be empty, update the default fragment so the next key
            // can be added properly
            if (rangeMap.asMapOfRanges().isEmpty()) {
                // When the last range is removed, its fragment becomes the default, so the next
                // putKey lands there.
                defaultFragmentIndex = fragmentIndex;
            }
        }
    }

    /**
     * Splits a range pointing to a certain fragment into two ranges pointing at two different
     * fragments. This is used ONLY when rebalancing fragments, and therefore splitting ranges, to
     * allow larger set of keys to be stored into the same fragment.
     *
     * <p>Manual intervention needed to distribute those keys.
     *
     * @param from the original fragment index
     * @param to the destination fragment index
     * @param afterKey the key used to split the range over
     * @param reverse true if `afterKey` is included in the first subset, false if `afterKey` needs
     *                to move to the next fragment
     * @param allKeys all available keys inside this range
     */
    public void splitFragment(
            final int from,
            final int to,
            final String afterKey,
            boolean reverse,
            final NavigableSet<String> allKeys) {
        // Only one range owning from is split, whichever findAny picks. An unknown index does
        // nothing.
        final Range<CaseInsensitiveKey> range = getFragmentRange(from);
        if (range == null) {
            return;
        }

        // though not necessary, we need to be sure all available keys are actually used.
        // this implies we never split a range for the sake of not losing any keys and nothing else.
        // we always split a fragment range into two...
        final NavigableSet<String> keysInFragment =
                allKeys.subSet(range.lowerEndpoint().getValue(), true, range.upperEndpoint().getValue(), true);
        // Two non-empty halves need at least two keys. The halves are cut down to the first and
        // last real keys, so they may be narrower than the old range.
        if (keysInFragment.size() < 2) {
            return;
        }

        // At the edges the direction is forced so neither side is empty. Example: for keys a,b,c,d
        // with afterKey c, reverse gives [a,c]->from and [d,d]->to, and otherwise [a,b]->from and
        // [c,d]->to.
        if (afterKey.equalsIgnoreCase(keysInFragment.first())) {
            reverse = true;
        } else if (afterKey.equalsIgnoreCase(keysInFragment.last())) {
            reverse = false;
        }

        if (reverse) {
            // if the afterKey is the last one, the right range would be empty
            final String firstKeyOfRhsRange = keysInFragment.higher(afterKey);
            if (firstKeyOfRhsRange != null) {
                final Range<CaseInsensitiveKey> lhs =
                        Range.closed(
                                new CaseInsensitiveKey(keysInFragment.first()), new CaseInsensitiveKey(afterKey));
                final Range<CaseInsensitiveKey> rhs =
                        Range.closed(
                                new CaseInsensitiveKey(firstKeyOfRhsRange),
                                new CaseInsensitiveKey(keysInFragment.last()));

                // The old range is removed before the halves are put, so no part of it stays
                // mapped to from.
                rangeMap.remove(range);
                rangeMap.put(lhs, from);
                rangeMap.put(rhs, to);
            }
        } else {
            // if the afterKey is the first one, the left range would be empty
            final String lastKeyOfLhsRange = keysInFragment.lower(afterKey);
            if (lastKeyOfLhsRange != null) {
                final Range<CaseInsensitiveKey> lhs =
                        Range.closed(
                                new CaseInsensitiveKey(keysInFragment.first()),
                                new CaseInsensitiveKey(lastKeyOfLhsRange));
                final Range<CaseInsensitiveKey> rhs =
                        Range.closed(new CaseInsensitiveKey(afterKey), new CaseInsensitiveKey(keysInFragment.last()));

                rangeMap.remove(range);
                rangeMap.put(lhs, from);
                rangeMap.put(rhs, to);
            }
        }
    }

    /**
     * Removes a range that is pointing to a given fragment.
     *
     * @param fragmentIndex the index of the fragment
     * @return true if fragmentIndex was actually found
     */
    public boolean removeFragmentRange(final int fragmentIndex) {
        // Removes only one range for this index, even if the index owns several.
        final Range<CaseInsensitiveKey> range = getFragmentRange(fragmentIndex);
        if (range == null) {
            return false;
        }
        rangeMap.remove(range);
        return true;
    }

    /**
     * Returns a Set of the defined Ranges that makes up this RangeMap.
     *
     * @return all available ranges defined by this TreeRangeMap
     */
    public Set<Range<CaseInsensitiveKey>> getFragmentRanges() {
        // A view of the map, so later changes show through.
        return rangeMap.asMapOfRanges().keySet();
    }

    /**
     * Returns null when no range has this index.
     */
    public Range<CaseInsensitiveKey> getFragmentRange(final int fragmentIndex) {
        return rangeMap.asMapOfRanges().entrySet().stream()
                .filter(e -> e.getValue() == fragmentIndex)
                .map(Entry::getKey)
                .findAny()
                .orElse(null);
    }

    public Collection<Integer> getFragmentIndices() {
        return rangeMap.asMapOfRanges().values();
    }

    /**
     * Returns the fragment associated with a given key.
     *
     * @param key the key to search for
     * @return the index of the fragment or null if no matching fragment is found
     */
    public Integer getFragmentIndexByKeyForRead(final String key) {
        final CaseInsensitiveKey k = new CaseInsensitiveKey(key);
        // Unlike the write lookup, this returns null for a key outside every range, even when
        // ranges exist.
        return rangeMap.get(k);
    }

    /**
     * Returns the fragment associated with a given key.
     *
     * <p>If the map is empty, return the default fragment index; if no range accepts this key,
     * return the fragment of the closest range
     *
     * @param key the key to search for
     * @return the index of the fragment
     */
    public int getFragmentIndexByKeyForWrite(final String key) {
        final CaseInsensitiveKey k = new CaseInsensitiveKey(key);
        Integer fragmentIndex = defaultFragmentIndex;

        // If the map is not empty and no range contains the key, use the closest range
        if (!rangeMap.asMapOfRanges().isEmpty() && (fragmentIndex = rangeMap.get(k)) == null) {
            Entry<Range<CaseInsensitiveKey>, Integer> lastElementSeen = null;

            for (final var e : rangeMap.asMapOfRanges().entrySet()) {
                if (lastElementSeen != null && k.isLessThan(e.getKey().lowerEndpoint())) {
                    break;
                }

                if (!k.isGreaterThan(e.getKey().upperEndpoint())) {
                    return e.getValue();
                }

                lastElementSeen = e;
            }
            assert lastElementSeen != null;
            return lastElementSeen.getValue();
        }
        return fragmentIndex;
    }

    /**
     * Every current range collapses into one range for fragmentIndex, which is then widened to
     * cover allKeys.
     */
    public void resetFromRemote(final int fragmentIndex, final NavigableSet<String> allKeys) {
        defaultFragmentIndex = fragmentIndex;

        if (rangeMap.asMapOfRanges().isEmpty()) {
            // nothing to do here
            return;
        }

        // build a single entry spanning all current ranges, assigned to the given fragment
        final var range = rangeMap.span();
        final var refreshedRanges =
                List.of(new RangeEntry(range.lowerEndpoint().getValue(), range.upperEndpoint().getValue(), fragmentIndex));

        resetFromRemote(refreshedRanges, allKeys);
    }

    /**
     * Resets this Ranges by reading the local key set for this fragment. Manual intervention is
     * needed to reduce fragmentation in rare cases since we try to extend / adjust the received
     * ranges to the keys set this fragments actually contains.
     *
     * @param allKeys the keys of the fragment
     */
    private void resetFromRemote(final List<RangeEntry> ranges, final NavigableSet<String> allKeys) {
        // The ranges must be in ascending, non-overlapping order. Each one only widens into the
        // gap up to its neighbours. Example: [c,f] and [m,p] with keys a,d,h,k,q become [a,k] and
        // [m,q].
        rangeMap.clear();

        final PeekingIterator<RangeEntry> rangeIterator = Iterators.peekingIterator(ranges.iterator());
        RangeEntry previous = null;
        while (rangeIterator.hasNext()) {
            final RangeEntry current = rangeIterator.next();
            final RangeEntry next = rangeIterator.hasNext() ? rangeIterator.peek() : null;

            // adjust bounds
            current.updateRange(allKeys, previous, next);
            // add it to the map
            rangeMap.put(current.getRange(), current.getIndex());
            previous = current;
        }
    }

    @Override
    public String toString() {
        if (rangeMap.asMapOfRanges().isEmpty()) {
            return String.format("{ default = %s }", defaultFragmentIndex);
        }
        return rangeMap.toString();
    }

    private static final class RangeEntry {
        private String fromKey;
        private String toKey;
        private final int index;

        public RangeEntry(final String fromKey, final String toKey, final int index) {
            this.fromKey = Objects.requireNonNull(fromKey);
            this.toKey = Objects.requireNonNull(toKey);
            this.index = index;
        }

        public void updateRange(
                final NavigableSet<String> allKeys,
                final RangeEntry previous,
                final RangeEntry next) {
            // min and max use the set's comparator, so a set using natural ordering is not
            // accepted.
            assert allKeys.comparator() != null;

            String from = fromKey;
            String to = toKey;

            if (!allKeys.isEmpty()) {
                // previous.toKey has already been widened, so keys it claimed are not taken again.
                // Null means no key lies in the gap.
                String localKeyForFrom = previous != null ? allKeys.higher(previous.toKey) : allKeys.first();
                String localKeyForTo = next != null ? allKeys.lower(next.fromKey) : allKeys.last();

                if (localKeyForFrom != null) {
                    from = CommonUtils.min(from, localKeyForFrom, allKeys.comparator());
                }

                if (localKeyForTo != null) {
                    to = CommonUtils.max(to, localKeyForTo, allKeys.comparator());
                }
            }

            fromKey = from;
            toKey = to;
        }

        public Range<CaseInsensitiveKey> getRange() {
            return Range.closed(new CaseInsensitiveKey(fromKey), new CaseInsensitiveKey(toKey));
        }

        public int getIndex() {
            return index;
        }
    }
}
