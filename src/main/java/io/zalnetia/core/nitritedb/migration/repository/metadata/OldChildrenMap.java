/*
 * Presents a directory's children, spread over a list of blocks loaded from the repository, as a
 * read-only sorted map keyed by child name. Each lookup walks the block entries in key order, or
 * in reverse order for lower and floor searches. It uses each entry's key bounds to pick candidate
 * blocks, loads only those through the repository and hands the query to that block's own sorted
 * children map. Fragment methods read the fragment ranges kept by the block list and turn each
 * range into a sub-map of this view or a child count. Lookups and fragment queries hold a lock
 * that is shared by every instance built for the same inode, and writes throw
 * UnsupportedOperationException.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import com.google.common.collect.BoundType;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.primitives.Ints;

import io.zalnetia.common.util.structs.AbstractNavigableMap;
import io.zalnetia.common.util.structs.CaseInsensitiveKey;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;
import io.zalnetia.core.nitritedb.migration.repository.OldMetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.FragmentHolder;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.MetadataFragment;

import java.util.AbstractMap;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Unmodifiable {@code NavigableMap<String, OldInodeNitriteIdPair>} view of a directory's children.
 *
 * <p>The children are stored as a list of {@code OldChildrenBlockEntry}s, each pointing to an
 * {@code OldChildrenBlock} that is loaded through the repository on demand. Every write operation
 * on this view throws {@code UnsupportedOperationException}.
 */
public class OldChildrenMap extends AbstractNavigableMap<String, OldInodeNitriteIdPair> {
    /**
     * Monitor for all lookups and fragment queries; it is derived from the inode, so separate
     * OldChildrenMap instances for one inode exclude each other.
     */
    private final Object lock;
    /**
     * Ordered block entries, each giving one children block's id, first key, last key and child
     * count; also the source of the fragment ranges.
     */
    private final OldChildrenBlockList blockEntries;
    private final OldMetadataRepository repository;

    public OldChildrenMap(OldMetadataRepository repository, OldMetadataDBObject attributes) {
        // Interning turns equal strings into one object; a fresh concatenation per instance would
        // give each map its own monitor and no mutual exclusion.
        this.lock = ("ocm_" + attributes.getInode()).intern();
        this.blockEntries = new OldChildrenBlockList(repository, attributes);
        this.repository = Objects.requireNonNull(repository);
    }

    /**
     * Gets the {@code NitriteId} of the head {@code ChildrenSuperBlock} in the linked list.
     * @return The head {@code ChildrenSuperBlock} id
     */
    public NitriteId getHeadSuperBlockId() {
        return blockEntries.getHeadSuperBlockId();
    }

    /**
     * Like put and remove, both internal write paths throw at once, so nothing here can change the
     * stored children.
     */
    OldInodeNitriteIdPair putChild(String key, OldInodeNitriteIdPair value) {
        throw new UnsupportedOperationException("writing to old children map is disabled");
    }
    OldInodeNitriteIdPair putChildFlag(String childName, boolean isRoot) {
        throw new UnsupportedOperationException("writing to old children map is disabled");
    }
    /**
     * Serializes the current fragment ranges.
     * @return The {@code FragmentHolder} containing the serialized fragment ranges and their default fragment index
     */
    FragmentHolder serializeRanges() {
        // Only the metadata fragment, built from the serialized ranges and the default index, is
        // filled; the holder's second argument is left null.
        synchronized (this.lock) {
            final OldFragmentRanges fragRanges = this.blockEntries.getFragmentRanges();
            return new FragmentHolder(
                    new MetadataFragment(fragRanges.serialize(), fragRanges.getDefaultFragmentIndex()),
                    null
            );
        }
    }
    /**
     * Gets every fragment in this {@code ChildrenMap} by enumerating every fragment range in this {@code ChildrenMap}.
     * @return The collection of every fragment in this {@code ChildrenMap}
     */
    List<NavigableMap<String, OldInodeNitriteIdPair>> getFragmentSubMaps() {
        synchronized (this.lock) {
            // Each fragment range becomes a subMap of this view that keeps the range's own bound
            // types: a closed endpoint is inclusive and an open one exclusive. Unlike
            // getFragmentMap, the results are not copied into TreeMaps.
            return this.blockEntries.getFragmentRanges().getFragmentRanges().stream()
                    .map(entry -> this.subMap(
                            entry.lowerEndpoint().getValue(), entry.lowerBoundType().equals(BoundType.CLOSED),
                            entry.upperEndpoint().getValue(), entry.upperBoundType().equals(BoundType.CLOSED)
                    ))
                    .collect(Collectors.toList());
        }
    }
    /**
     * Creates a new {@code TreeMap<>(this)}.
     * @return A {@code TreeMap<>} snapshot of this map's contents
     */
    NavigableMap<String, OldInodeNitriteIdPair> toTreeMap() {
        synchronized (this.lock) {
            // Copying inside the lock keeps other locked methods for this inode from running while
            // the view is iterated.
            return new TreeMap<>(this);
        }
    }
    /**
     * Gets the fragment at the specified index in the backing {@code FragmentRanges} object, or an
     * empty {@code TreeMap<>(this.comparator())} if that fragment does not exist. If the map is not
     * empty, the {@code TreeMap<>} returned by this method will <i>include</i> the lower and upper
     * bounds of the child fragment it returns.
     * @param fragmentIndex The index of the fragment
     * @return The fragment at the specified index or an empty {@code TreeMap<>} if that fragment does not exist.
     */
    NavigableMap<String, OldInodeNitriteIdPair> getFragmentMap(int fragmentIndex) {
        synchronized (this.lock) {
            final Range<CaseInsensitiveKey> fragmentRange = this.blockEntries.getFragmentRanges().getFragmentRange(fragmentIndex);
            // A missing fragment gives an empty map that still orders keys with this map's
            // comparator.
            if (fragmentRange == null) {
                return new TreeMap<>(this.comparator());
            }
            // Both endpoints are inclusive whatever the range's bound types, and the result is a
            // TreeMap copy, so reads of it no longer go through this view.
            return new TreeMap<>(this.subMap(
                    fragmentRange.lowerEndpoint().getValue(), true,
                    fragmentRange.upperEndpoint().getValue(), true
            ));
        }
    }
    /**
     * Counts the amount of children in the fragment at the specified index.
     * @param fragmentIndex The index of the fragment
     * @return The amount of children in the specified fragment, or 0 if that fragment doesn't exist
     */
    int countChildrenInFragment(int fragmentIndex) {
        synchronized (this.lock) {
            final Range<CaseInsensitiveKey> requestedRange = this.blockEntries.getFragmentRanges().getFragmentRange(fragmentIndex);
            if (requestedRange == null) {
                return 0;
            }

            // Summed as a long and narrowed at the end; Math.addExact throws ArithmeticException
            // if the long itself overflows.
            long count = 0;
            for (final OldChildrenBlockEntry entry : this.blockEntries) {
                // Each block entry's key span is treated as closed, from its first key to its last
                // key.
                final Range<CaseInsensitiveKey> entryRange = getEntryRange(entry);
                // Example: fragment [a, m] and entry [c, f]: the entry lies wholly inside, so its
                // stored child count is added without loading the block.
                if (requestedRange.encloses(entryRange)) {
                    count = Math.addExact(count, entry.getNumChildren());
                } else if (requestedRange.isConnected(entryRange)) { // if ranges overlap, then there is more work to do...
                    // Example: fragment [a, m] and entry [k, t] overlap in [k, m], so the block is
                    // loaded and only keys in that overlap are counted, each side inclusive or
                    // exclusive as the intersection's bounds are. Ranges that only touch, such as
                    // [a, m] and [m, z], also connect and give [m, m]; disjoint entries add
                    // nothing.
                    final Range<CaseInsensitiveKey> overlap = requestedRange.intersection(entryRange);
                    final OldChildrenBlock childrenBlock = this.loadBlock(entry);
                    // A block the repository cannot return adds nothing to the count.
                    if (childrenBlock == null) {
                        continue;
                    }
                    final NavigableMap<String, OldInodeNitriteIdPair> overlappingEntries = childrenBlock.getChildren()
                            .subMap(
                                    overlap.lowerEndpoint().getValue(), overlap.lowerBoundType().equals(BoundType.CLOSED),
                                    overlap.upperEndpoint().getValue(), overlap.upperBoundType().equals(BoundType.CLOSED)
                            );
                    count = Math.addExact(count, overlappingEntries.size());
                }
            }

            // Totals above Integer.MAX_VALUE are clamped to it rather than wrapping.
            return Ints.saturatedCast(count);
        }
    }
    private static Range<CaseInsensitiveKey> getEntryRange(OldChildrenBlockEntry entry) {
        return Range.closed(new CaseInsensitiveKey(entry.getFirstKey()), new CaseInsensitiveKey(entry.getLastKey()));
    }
    /**
     * Gets the {@code Pair<String,String>} representing the lower and upper bounds of the fragment at the given index.
     * @param fragmentIndex The index of the fragment
     * @return The lower and upper bounds of the fragment, or {@code [null,null]} if that fragment doesn't exist
     */
    ZalnetiaPair<String,String> getFragmentBounds(int fragmentIndex) {
        synchronized (this.lock) {
            final Range<CaseInsensitiveKey> fragmentSpec = this.blockEntries.getFragmentRanges().getFragmentRange(fragmentIndex);
            if (fragmentSpec == null) {
                // No fragment at this index gives a pair of two nulls, not null itself.
                return new ZalnetiaPair<>(null, null);
            }
            // Only the endpoint values are returned; whether each bound is open or closed is
            // dropped.
            return new ZalnetiaPair<>(fragmentSpec.lowerEndpoint().getValue(), fragmentSpec.upperEndpoint().getValue());
        }
    }
    /**
     * Gets the existing fragment indices in the underlying {@code FragmentRanges}. If this map is
     * empty, this method will populate the set with the default fragment index.
     * @return The existing fragment indices in the underlying {@code FragmentRanges}
     */
    LinkedHashSet<Integer> getFragmentIndices() {
        synchronized (this.lock) {
            // Copied into a fresh set in the same order, so callers can change it without touching
            // the fragment ranges.
            final LinkedHashSet<Integer> fragmentIndices =
                    new LinkedHashSet<>(this.blockEntries.getFragmentRanges().getFragmentIndices());
            // With no fragment ranges at all, the default index alone is returned, so the set is
            // never empty.
            if (fragmentIndices.isEmpty()) {
                fragmentIndices.add(this.blockEntries.getFragmentRanges().getDefaultFragmentIndex());
            }
            return fragmentIndices;
        }
    }
    Integer getFragmentIndexForRead(String key) {
        // Null keys are rejected before the lock is taken.
        Objects.requireNonNull(key);
        synchronized (this.lock) {
            return this.blockEntries.getFragmentRanges().getFragmentIndexByKeyForRead(key);
        }
    }
    int getFragmentIndexForWrite(String key) {
        Objects.requireNonNull(key);
        synchronized (this.lock) {
            return this.blockEntries.getFragmentRanges().getFragmentIndexByKeyForWrite(key);
        }
    }

    private IndexedEntry findBlockEntryToPutChild(String key) {
        if (this.blockEntries.isEmpty()) {
            return null;
        }
        int i = 0;
        OldChildrenBlockEntry last = null;
        for (final OldChildrenBlockEntry blockEntry : this.blockEntries) {
            if (last != null && blockEntry.isLessThanFirstKey(key)) {
                break;
            } else if (blockEntry.isGreaterThanLastKey(key)) {
                last = blockEntry;
                ++i;
                continue;
            }
            return new IndexedEntry(i, blockEntry);
        }
        return new IndexedEntry(i - 1, last);
    }
    @Override
    public boolean containsKey(Object key) {
        // Presence is decided through get, so it loads at most one block, and a child stored with
        // a null value reads as absent.
        return this.get(key) != null;
    }
    @Override
    public OldInodeNitriteIdPair get(Object key) {
        synchronized (this.lock) {
            // A null key gives null here, while the navigation methods throw on it.
            if (key == null) {
                return null;
            }
            // A key that is not a String fails this cast with ClassCastException.
            final String strKey = (String) key;
            for (final OldChildrenBlockEntry blockEntry : this.blockEntries) {
                // Only the first entry whose bounds may hold the key is loaded, and the answer
                // comes from that block alone; if that block cannot be loaded the result is null
                // and later entries are not tried.
                if (blockEntry.mayContain(strKey)) {
                    final OldChildrenBlock childrenBlock = this.loadBlock(blockEntry);
                    return childrenBlock == null ? null : childrenBlock.getChildren().get(strKey);
                }
            }
            return null;
        }
    }
    @Override
    public Map.Entry<String,OldInodeNitriteIdPair> firstEntry() {
        synchronized (this.lock) {
            Map.Entry<String,OldInodeNitriteIdPair> firstEntry;
            // Blocks that fail to load or hold no children are skipped, so the first non-empty
            // block in order supplies the smallest key.
            for (final OldChildrenBlockEntry blockEntry : this.blockEntries) {
                final OldChildrenBlock block = this.loadBlock(blockEntry);
                if (block == null) {
                    continue;
                }

                firstEntry = block.getChildren().firstEntry();
                if (firstEntry != null) {
                    return immutableEntry(firstEntry);
                }
            }

            return null;
        }
    }
    @Override
    public Map.Entry<String,OldInodeNitriteIdPair> lastEntry() {
        synchronized (this.lock) {
            Map.Entry<String,OldInodeNitriteIdPair> lastEntry;
            // Lists.reverse walks the entries from back to front, so the first non-empty block
            // found supplies the largest key.
            for (final OldChildrenBlockEntry blockEntry : Lists.reverse(this.blockEntries)) {
                final OldChildrenBlock block = this.loadBlock(blockEntry);
                if (block == null) {
                    continue;
                }

                lastEntry = block.getChildren().lastEntry();
                if (lastEntry != null) {
                    return immutableEntry(lastEntry);
                }
            }

            return null;
        }
    }
    @Override
    public Map.Entry<String,OldInodeNitriteIdPair> higherEntry(String key) {
        Objects.requireNonNull(key);

        synchronized (this.lock) {
            // Once set, each later block is loaded and its first entry is returned, skipping
            // blocks that are missing or empty.
            boolean searchForward = false;
            Map.Entry<String, OldInodeNitriteIdPair> nextEntry;

            for (final OldChildrenBlockEntry blockEntry : this.blockEntries) {
                if (searchForward) {
                    final OldChildrenBlock next = this.loadBlock(blockEntry);
                    if (next == null) {
                        continue;
                    }

                    nextEntry = next.getChildren().firstEntry();
                    if (nextEntry != null) {
                        return immutableEntry(nextEntry);
                    }
                } else if (blockEntry.mayContainHigher(key)) {
                    final OldChildrenBlock current = this.loadBlock(blockEntry);
                    if (current == null) {
                        continue;
                    }

                    nextEntry = current.getChildren().higherEntry(key);
                    if (nextEntry != null) {
                        return immutableEntry(nextEntry);
                    }
                } else if (blockEntry.isLastKey(key)) {
                    searchForward = true;
                }
            }

            return null;
        }
    }
    @Override
    public Map.Entry<String,OldInodeNitriteIdPair> ceilingEntry(String key) {
        Objects.requireNonNull(key);

        synchronized (this.lock) {
            Map.Entry<String, OldInodeNitriteIdPair> ceilingEntry;

            for (final OldChildrenBlockEntry blockEntry : this.blockEntries) {
                // Entries whose bounds cannot hold a key at or above the given one are passed over
                // without loading their blocks.
                if (!blockEntry.mayContainCeiling(key)) {
                    continue;
                }

                final OldChildrenBlock block = this.loadBlock(blockEntry);
                if (block == null) {
                    continue;
                }

                ceilingEntry = block.getChildren().ceilingEntry(key);
                if (ceilingEntry != null) {
                    return immutableEntry(ceilingEntry);
                }
            }

            return null;
        }
    }
    @Override
    public Map.Entry<String, OldInodeNitriteIdPair> lowerEntry(String key) {
        Objects.requireNonNull(key);

        synchronized (this.lock) {
            boolean searchBackward = false;
            Map.Entry<String,OldInodeNitriteIdPair> prevEntry;

            // Mirror of higherEntry: it walks the entries from last to first and, once the key
            // matches a block's first key, takes the last entry of each earlier block.
            for (final OldChildrenBlockEntry blockEntry : Lists.reverse(this.blockEntries)) {
                if (searchBackward) {
                    final OldChildrenBlock next = this.loadBlock(blockEntry);
                    if (next == null) {
                        continue;
                    }

                    prevEntry = next.getChildren().lastEntry();
                    if (prevEntry != null) {
                        return immutableEntry(prevEntry);
                    }
                } else if (blockEntry.mayContainLower(key)) {
                    final OldChildrenBlock current = this.loadBlock(blockEntry);
                    if (current == null) {
                        continue;
                    }

                    prevEntry = current.getChildren().lowerEntry(key);
                    if (prevEntry != null) {
                        return immutableEntry(prevEntry);
                    }
                } else if (blockEntry.isFirstKey(key)) {
                    searchBackward = true;
                }
            }

            return null;
        }
    }
    @Override
    public Map.Entry<String, OldInodeNitriteIdPair> floorEntry(String key) {
        Objects.requireNonNull(key);

        synchronized (this.lock) {
            Map.Entry<String,OldInodeNitriteIdPair> floorEntry;

            // Walks from the last entry backwards, so the first block with a floor match gives the
            // greatest key at or below the given one.
            for (final OldChildrenBlockEntry blockEntry : Lists.reverse(this.blockEntries)) {
                if (blockEntry.mayContainFloor(key)) {
                    final OldChildrenBlock block = this.loadBlock(blockEntry);
                    if (block == null) {
                        continue;
                    }

                    floorEntry = block.getChildren().floorEntry(key);
                    if (floorEntry != null) {
                        return immutableEntry(floorEntry);
                    }
                }
            }

            return null;
        }
    }
    @Override
    public Comparator<String> comparator() {
        // Sharing the blocks' comparator keeps this view, its sub-maps and TreeMap copies in the
        // same order as each block's children.
        return OldChildrenBlock.COMPARATOR;
    }
    @Override
    public OldInodeNitriteIdPair put(String key, OldInodeNitriteIdPair inodeNnitriteIdPair) {
        throw new UnsupportedOperationException("this map view is unmodifiable");
    }
    @Override
    public OldInodeNitriteIdPair remove(Object key) {
        throw new UnsupportedOperationException("this map view is unmodifiable");
    }
    @Override
    public String toString() {
        return "[" +
                String.join(", ", this.navigableKeySet())
                + "]\n" + this.blockEntries + "\n" + this.blockEntries.getFragmentRanges();
    }

    private OldChildrenBlock loadBlock(OldChildrenBlockEntry entry) {
        // Looks the block up by the id kept in its entry; callers treat a null result as a missing
        // block and skip it.
        return this.repository.getChildrenBlock(entry.getBlockId());
    }

    private static Map.Entry<String, OldInodeNitriteIdPair> immutableEntry(Map.Entry<String, OldInodeNitriteIdPair> entry) {
        // Returned entries are SimpleImmutableEntry copies of the key and value, so setValue on
        // them throws.
        return new AbstractMap.SimpleImmutableEntry<>(entry);
    }

    private static final class IndexedEntry {
        final int index;
        final OldChildrenBlockEntry entry;

        IndexedEntry(int index, OldChildrenBlockEntry entry) {
            this.index = index;
            this.entry = Objects.requireNonNull(entry);
        }
    }
}
