/*
 * Presents a directory node's children as a read-only navigable map in case-insensitive order. The
 * entries live in a chain of key-ordered blocks, and each block is read from pending uncommitted
 * operations or from the metadata repository. A fragment index on the chain maps key ranges to
 * fragment ids. A read finds the fragment covering the wanted keys, makes sure it is downloaded
 * (downloading on demand or throwing FragmentDownloadRequiredException) and then searches the
 * blocks. putChild, removeValue and removeMapping edit blocks and queue PUT or DELETE operations,
 * which persist writes into a BatchWriter and drops once the batch commits; reads and edits of the
 * chain synchronize on one interned monitor per node id.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import com.google.common.collect.BoundType;
import com.google.common.collect.ForwardingNavigableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.primitives.Ints;

import io.zalnetia.BatchWriter;
import io.zalnetia.PlainException;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.structs.AbstractNavigableMap;
import io.zalnetia.common.util.structs.CaseInsensitiveKey;
import io.zalnetia.core.directoryService.DirectoryMetadataCodec;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentDownloadRequiredException;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentEntry;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentException;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentFilter;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentIndex;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentInfo;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.StringBounds;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Supplies get and the first, last, lower, floor, ceiling and higher lookups. Each lookup first
 * resolves a fragment id, loads that fragment, then searches the chain, so any view built on these
 * methods may trigger fragment downloads.
 */
public class MetadataCacheMap extends AbstractNavigableMap<String, CacheValue> {

    /**
     * Interned string, so every instance built for the same node id shares this monitor.
     * ensureLoaded also tests Thread.holdsLock on it to choose between failing fast and
     * downloading.
     */
    private final Object lock;

    /**
     * Ordered list of block entries, each holding a block id and the first and last key of its
     * block. It also owns the fragment index reached through getFragment and the store returned by
     * getContext.
     */
    private final ChildrenList chain;
    /**
     * Uncommitted block changes in insertion order. getBlock consults this map before the
     * repository. persist writes each op, and removes it after commit unless it was replaced in
     * the meantime.
     */
    private final Map<Long, ChildrenOp<ChildrenMap>> pendingBlocks;

    /**
     * Owning directory node; supplies the fragments map, namespace, metadata store and the closed
     * and merging flags that ensureLoaded checks before any load.
     */
    private final FileNode node;
    /**
     * Set true only by toTreeMap, getSubMap and countRange while they hold lock, and reset in
     * their finally blocks. ensureLoaded reads it only together with Thread.holdsLock(lock), so a
     * thread that does not hold the monitor is unaffected by it.
     */
    private boolean loading;

    public MetadataCacheMap(FileNode node, FragmentHolder store) {
        this.lock = ("cm_" + node.getId()).intern();
        this.chain = new ChildrenList(node, store);
        this.pendingBlocks = new LinkedHashMap<>();
        this.node = Objects.requireNonNull(node);
        setLoading(false);
    }

    void setLoading(boolean loading) {
        this.loading = loading;
    }

    public FragmentHolder getContext() {
        return this.chain.getStore();
    }

    /**
     * Writes the chain's own state into batch first, then every pending block op, all under lock
     * so no edit lands between the two.
     */
    void persist(BatchWriter batch) {
        synchronized (lock) {
            this.chain.commit(batch);
            // A snapshot of the ops as written, so the commit callback can compare it with
            // whatever is pending by then.
            List<Entry<Long,ChildrenOp<ChildrenMap>>> entries = this.pendingBlocks.entrySet().stream()
                .map(x -> Map.entry(x.getKey(), x.getValue()))
                .toList();
            for (var x : entries) {
                applyChange(x.getKey(), x.getValue(), batch);
            }
            // Runs after the batch commits. An op is dropped only if the map still holds that same
            // op for its id, so a change recorded between persist and commit stays pending for the
            // next persist.
            batch.onCommit(() -> {
                synchronized (lock) {
                    for (var x : entries) {
                        long id = x.getKey();
                        if (Objects.equals(x.getValue(), this.pendingBlocks.get(id))) {
                            this.pendingBlocks.remove(id);
                        }
                    }
                }
            });
        }
    }

    /**
     * Inserts or replaces k's value and returns the previous value or null. ensureLoaded runs
     * before lock is taken with nameRange true, so if k's fragment is known and not downloaded
     * this throws FragmentDownloadRequiredException instead of downloading it.
     */
    CacheValue putChild(String k, CacheValue v) {
        Objects.requireNonNull(k);
        Objects.requireNonNull(v);
        Integer id = findIdForKey(k);
        ensureLoaded(id, true, true);
        synchronized (lock) {
            Position p = locateNode(k);
            // Only an empty chain gives null: a first block holding just k is queued as a PUT and
            // placed at index 0.
            if (p == null) {
                var block = newBlockWith(k, v);
                var node = new ChildrenBlockEntry(block);
                chain.add(0, node);
                chain.getFragment().assign(k);
                return null;
            } else {
                int index = p.index;
                ChildrenBlockEntry e = p.node;
                var block = requireBlock(e);
                CacheValue prev = block.getEntries().put(k, v);
                // tailAfterLimit returns null while the block fits the codec's limit; otherwise it
                // returns the entries that go past that limit.
                var excess = DirectoryMetadataCodec.tailAfterLimit(block);
                if (excess == null) {
                    // set writes the entry back at its position after updateNode has refreshed its
                    // bounds.
                    updateNode(e, block);
                    chain.set(index, e);
                } else {
                    // Split: the tail is copied into a new block queued as a PUT before excess is
                    // cleared. The left entry's bounds are then refreshed from the remaining
                    // names, and the new entry goes at index + 1 so chain order stays key order.
                    var nb = newBlockFrom(excess);
                    excess.clear();
                    updateNode(e, block);
                    chain.set(index, e);
                    var rightNode = new ChildrenBlockEntry(nb);
                    chain.add(index + 1, rightNode);
                }
                // k is registered with the fragment index in both branches, only after the chain
                // holds it.
                chain.getFragment().assign(k);
                return prev;
            }
        }
    }

    /**
     * Removes key whatever its value and returns the removed value or null. Like putChild, it
     * throws FragmentDownloadRequiredException instead of downloading when key's fragment is known
     * and missing. notify decides whether the fragment index is updated.
     */
    CacheValue removeValue(String key, boolean notify) {
        Objects.requireNonNull(key);
        Integer id = findIdForKey(key);
        ensureLoaded(id, true, true);
        synchronized (lock) {
            return removeInternal(key, null, notify);
        }
    }

    /**
     * Removes key only when it maps to a value equal to expected, and never loads fragments.
     */
    boolean removeMapping(String key, CacheValue expected) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(expected);
        synchronized (lock) {
            boolean notify = true;
            ConcurrentMap<Integer, Fragment> fr = node.getFragments();
            // The index is updated only when key's fragment is unknown or already downloaded. With
            // no fragments map on the node, notify stays true.
            if (fr != null) {
                Integer id = chain.getFragment().exactValue(new CaseInsensitiveKey(key));
                Fragment f = id != null ? fr.get(id) : null;
                notify = f == null || f.isDownloaded();
            }
            CacheValue prev = removeInternal(key, expected, notify);
            return prev != null;
        }
    }

    /**
     * Scans the blocks whose bounds contain key. A block that lacks the key is skipped and the
     * scan goes on.
     */
    private CacheValue removeInternal(String key, CacheValue expected, boolean notify) {
        ListIterator<ChildrenBlockEntry> it = chain.listIterator();
        while (it.hasNext()) {
            ChildrenBlockEntry e = it.next();
            if (e.isWithin(key)) {
                var block = requireBlock(e);
                CacheValue cur = block.getEntries().get(key);
                if (cur == null) {
                    continue;
                }
                // A value that differs from a non-null expected stops the scan and returns null,
                // leaving everything unchanged.
                if (expected != null && !expected.equals(cur)) {
                    return null;
                }
                var prev = block.getEntries().remove(key);
                if (notify) {
                    chain.getFragment().unassign(key, keyView());
                }
                // An emptied block leaves the chain and gets a pending DELETE under its version.
                // Otherwise its entry's bounds are refreshed, a PUT is queued, and the entry is
                // written back through the iterator's set.
                if (block.getEntries().isEmpty()) {
                    it.remove();
                    markRemoved(block);
                } else {
                    updateNode(e, block);
                    it.set(e);
                }
                return prev;
            }
        }
        return null;
    }

    void reset(boolean force, BatchWriter batch) {
        synchronized (lock) {
            // Pending block puts are discarded before the chain reset; pending deletes go into the
            // batch, as their blocks have already left the chain.
            pendingBlocks.forEach((id, op) -> {
                if (op.getType() == ChildrenOpType.DELETE) {
                    applyChange(id, op, batch);
                }
            });
            pendingBlocks.clear();
            chain.reset(force, batch);
        }
    }

    /**
     * Takes the first key in sourceId's range whose value id equals version and asks the index to
     * split sourceId's range at that key into targetId; nothing happens if no value matches.
     * getSubMap runs here under lock, so a source fragment that is not downloaded raises
     * FragmentDownloadRequiredException.
     */
    void reassignKey(int sourceId, int targetId, long version, boolean allowDownloaded) {
        synchronized (lock) {
            NavigableMap<String, CacheValue> map = getSubMap(sourceId);
            var entry = map.entrySet().stream()
                .filter(x -> x.getValue() != null && x.getValue().getId() == version)
                .map(Entry::getKey)
                .findFirst();
            entry
                .ifPresent(key -> chain.getFragment().splitRange(
                    sourceId, targetId, key,
                    allowDownloaded, map.navigableKeySet()
                ));
        }
    }

    boolean isLoaded(int id) {
        synchronized (lock) {
            return chain.getFragment().removeValue(id);
        }
    }

    void refreshIndex() {
        synchronized (lock) {
            chain.getFragment().reset();
        }
    }

    /**
     * The index calls from here on receive keyView instead of this map, so they read keys under
     * lock without ever starting a download.
     */
    Map<Integer, FragmentInfo> getFragmentInfo(int id, boolean checkRemote, FragmentFilter filter) {
        synchronized (lock) {
            return chain.getFragment().assignRange(id, checkRemote, keyView(), filter);
        }
    }

    Map<Integer, FragmentInfo> getFragmentInfos(Collection<FragmentEntry> entries, FragmentFilter filter) {
        synchronized (lock) {
            return chain.getFragment().rebuild(entries, keyView(), filter);
        }
    }

    void updateRanges(NavigableMap<StringBounds, Integer> targetRanges) {
        synchronized (lock) {
            chain.getFragment().loadFrom(targetRanges);
        }
    }

    /**
     * Makes the same index unassign call that removeInternal makes when notify is set, without
     * changing any block.
     */
    void touch(String key) {
        Objects.requireNonNull(key);
        synchronized (lock) {
            chain.getFragment().unassign(key, keyView());
        }
    }

    boolean canEvict(int id) {
        synchronized (lock) {
            return chain.getFragment().extendRange(id, keyView());
        }
    }

    boolean canEvictAny() {
        synchronized (lock) {
            return chain.getFragment().collapseTo(keyView());
        }
    }

    /**
     * Turns each index range into a sub-map of this map, with matching open or closed ends. Each
     * range needs both endpoints, because Guava's lowerEndpoint and upperEndpoint throw on an
     * unbounded side.
     */
    List<NavigableMap<String, CacheValue>> subMaps() {
        synchronized (lock) {
            return chain.getFragment().rangeKeys().stream()
                .map(x -> subMap(
                    x.lowerEndpoint().getValue(), x.lowerBoundType().equals(BoundType.CLOSED),
                    x.upperEndpoint().getValue(), x.upperBoundType().equals(BoundType.CLOSED)
                ))
                .collect(Collectors.toList());
        }
    }

    /**
     * Copies every entry into a TreeMap with the same comparator. loading is set under lock, so
     * any ensureLoaded call on this thread during the copy throws
     * FragmentDownloadRequiredException for an undownloaded fragment instead of downloading it
     * while the monitor is held.
     */
    NavigableMap<String, CacheValue> toTreeMap() {
        synchronized (lock) {
            try {
                setLoading(true);
                NavigableMap<String, CacheValue> m = new TreeMap<>(comparator());
                for (var e : this.entrySet()) {
                    m.put(e.getKey(), e.getValue());
                }
                return m;
            } finally {
                setLoading(false);
            }
        }
    }

    /**
     * Returns a detached TreeMap holding the entries in fragment id's key range; an id the index
     * does not know yields an empty map.
     */
    NavigableMap<String, CacheValue> getSubMap(int id) {
        synchronized (lock) {
            Range<CaseInsensitiveKey> r = chain.getFragment().rangeOf(id);
            if (r == null) {
                return new TreeMap<>(comparator());
            } else {
                try {
                    setLoading(true);
                    ensureLoaded(id, false, false);
                    NavigableMap<String, CacheValue> m = new TreeMap<>(comparator());
                    for (ChildrenBlockEntry e : chain) {
                        // Each block's closed range is compared with r: blocks inside r are copied
                        // whole, overlapping ones through a sub-map of the intersection, and the
                        // rest are skipped. For r = [b, m] and blocks [a..d], [e..h], [n..z], the
                        // result is [b, d] of the first, all of the second and nothing of the
                        // third. isConnected also holds for touching ranges, so r = [a, c) with
                        // [c, d] contributes the empty [c, c).
                        Range<CaseInsensitiveKey> x = rangeOf(e);
                        if (r.encloses(x)) {
                            m.putAll(requireBlock(e).getEntries());
                        } else if (r.isConnected(x)) {
                            var map = requireBlock(e);
                            Range<CaseInsensitiveKey> q = r.intersection(x);
                            m.putAll(map.getEntries().subMap(
                                q.lowerEndpoint().getValue(), q.lowerBoundType().equals(BoundType.CLOSED),
                                q.upperEndpoint().getValue(), q.upperBoundType().equals(BoundType.CLOSED)
                            ));
                        }
                    }
                    return m;
                } finally {
                    setLoading(false);
                }
            }
        }
    }

    /**
     * Counts the entries in fragment id's range by the same block classification as getSubMap.
     */
    int countRange(int id) {
        synchronized (lock) {
            Range<CaseInsensitiveKey> r = chain.getFragment().rangeOf(id);
            if (r == null) {
                return 0;
            } else {
                try {
                    setLoading(true);
                    ensureLoaded(id, false, false);
                    long n = 0;
                    for (ChildrenBlockEntry e : chain) {
                        Range<CaseInsensitiveKey> x = rangeOf(e);
                        if (r.encloses(x)) {
                            // An enclosed block is counted from its entry's size, so that block is
                            // never read.
                            n = Math.addExact(n, e.getSize());
                        } else if (r.isConnected(x)) {
                            var map = requireBlock(e);
                            Range<CaseInsensitiveKey> q = r.intersection(x);
                            var n2 = map.getEntries().subMap(
                                q.lowerEndpoint().getValue(), q.lowerBoundType().equals(BoundType.CLOSED),
                                q.upperEndpoint().getValue(), q.upperBoundType().equals(BoundType.CLOSED)
                            );
                            n = Math.addExact(n, n2.size());
                        }
                    }
                    // addExact throws ArithmeticException on long overflow, and saturatedCast
                    // clamps a total above Integer.MAX_VALUE to that value.
                    return Ints.saturatedCast(n);
                } finally {
                    setLoading(false);
                }
            }
        }
    }

    /**
     * Checks each fragment id overlapping range, taking lock only for the id lookup. nameRange is
     * true, so the first known fragment that is not downloaded throws
     * FragmentDownloadRequiredException; nothing is downloaded, and allowDownload false skips
     * markAccessed.
     */
    void loadKeyRange(StringBounds range) {
        for (int id : getIdsInRange(range)) {
            ensureLoaded(id, false, true);
        }
    }

    /**
     * Closed range [first, last] of a chain entry, wrapped in case-insensitive keys so it can be
     * compared with index ranges.
     */
    private static Range<CaseInsensitiveKey> rangeOf(ChildrenBlockEntry e) {
        return Range.closed(new CaseInsensitiveKey(e.getFirst()), new CaseInsensitiveKey(e.getLast()));
    }

    /**
     * An id without a range gives bounds (null, null), which getIdsInRange treats as an empty set.
     */
    StringBounds getKeyRange(int id) {
        synchronized (lock) {
            var k = chain.getFragment().rangeOf(id);
            return k == null ? new StringBounds(null, null) : new StringBounds(k.lowerEndpoint().getValue(), k.upperEndpoint().getValue());
        }
    }

    /**
     * Distinct index ids in the index's value order. When the index has none, the default id is
     * returned alone, so the set is never empty.
     */
    LinkedHashSet<Integer> getIds() {
        synchronized (lock) {
            LinkedHashSet<Integer> r = new LinkedHashSet<>(chain.getFragment().values());
            if (r.isEmpty()) {
                r.add(chain.getFragment().getDefaultValue());
            }
            return r;
        }
    }

    /**
     * If either bound is null, an empty set is returned. Otherwise [min, max] is treated as
     * closed, and the ids come back deduplicated in the index's order.
     */
    LinkedHashSet<Integer> getIdsInRange(StringBounds range) {
        synchronized (lock) {
            LinkedHashSet<Integer> r = new LinkedHashSet<>();
            if (range.getMin() == null || range.getMax() == null) {
                return r;
            }
            Range<CaseInsensitiveKey> k = Range.closed(new CaseInsensitiveKey(range.getMin()), new CaseInsensitiveKey(range.getMax()));
            r.addAll(chain.getFragment().valuesIn(k));
            return r;
        }
    }

    /**
     * Pairs each id from getIds with its bounds. The monitor is reentrant, so the nested getIds
     * and getKeyRange calls take lock again freely. An id whose range is unknown is stored under
     * (null, null).
     */
    FragmentIndex buildIndex() {
        FragmentIndex s = new FragmentIndex();
        synchronized (lock) {
            for (Integer id : getIds()) {
                StringBounds r = getKeyRange(id);
                s.getEntries().put(r, id);
            }
            return s;
        }
    }

    Integer findFragmentId(String key) {
        Objects.requireNonNull(key);
        synchronized (lock) {
            return chain.getFragment().exactValue(new CaseInsensitiveKey(key));
        }
    }

    int indexOfKey(String k) {
        Objects.requireNonNull(k);
        synchronized (lock) {
            return chain.getFragment().valueAt(new CaseInsensitiveKey(k));
        }
    }

    /**
     * Both bounds are required and inclusive. The count comes from the index's valueBetween using
     * keyView, so no fragment is loaded.
     */
    int countBetween(String fromIncl, String toIncl) {
        Objects.requireNonNull(fromIncl,"fromKey");
        Objects.requireNonNull(toIncl,"toKey");
        synchronized (lock) {
            return chain.getFragment().valueBetween(new CaseInsensitiveKey(fromIncl), new CaseInsensitiveKey(toIncl), keyView());
        }
    }

    /**
     * Picks the chain entry where key belongs: the first entry whose last key is not below key,
     * unless key falls in the gap after an earlier entry, which is then used. A key above every
     * entry goes to the last one. With blocks [a..c], [f..h], the key "0" gives 0, "d" gives 0
     * through the gap check, "g" gives 1 and "z" gives 1. Returns null only for an empty chain.
     */
    private Position locateNode(String key) {
        if (chain.isEmpty()) {
            return null;
        }
        int i = 0;
        ChildrenBlockEntry last = null;
        for (ChildrenBlockEntry e : chain) {
            if (last != null && e.isBeforeFirst(key)) {
                break;
            }
            if (!e.isAfterLast(key)) {
                return new Position(i, e);
            }
            last = e;
            ++i;
        }
        // Reached by the break or by running past the end; either way last is the entry just
        // before i.
        return new Position(i - 1, last);
    }

    /**
     * A key counts as present only with a non-null value, and the check may download its fragment
     * through get.
     */
    @Override
    public boolean containsKey(Object key) {
        return get(key) != null;
    }

    /**
     * Loads the fragment covering key, downloading it on demand unless this thread is inside a
     * locked load, then searches the chain. A key that is not a String throws ClassCastException,
     * and a null key gives null.
     */
    @Override
    public CacheValue get(Object key) {
        if (key != null) {
            Integer id = findFirstIdInRange(Range.singleton(new CaseInsensitiveKey((String) key)));
            ensureLoaded(id, false, false);
        }
        return findValue(key);
    }

    /**
     * Answers from the first block whose bounds contain key. If that block is found in neither the
     * pending ops nor the store, null is returned. It never loads fragments, which is why keyView
     * relies on it.
     */
    private CacheValue findValue(Object key) {
        if (key != null) {
            String k = (String)key;
            synchronized (lock) {
                for (ChildrenBlockEntry e : chain) {
                    if (e.isWithin(k)) {
                        var map = getBlock(e);
                        return map == null ? null : map.getEntries().get(k);
                    }
                }
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Emptiness comes from the fragment index rather than the chain, so no block has to be loaded.
     * keyView uses isChainEmpty instead.
     */
    @Override
    public boolean isEmpty() {
        synchronized (lock) {
            return chain.getFragment().isEmpty();
        }
    }

    private boolean isChainEmpty() {
        synchronized (lock) {
            return chain.isEmpty();
        }
    }

    @Override
    public Entry<String, CacheValue> firstEntry() {
        // Loads the first fragment. fetchEntry then searches upward for an undownloaded fragment
        // at or below the found key, or anywhere if nothing was found.
        Integer id = findFirstId();
        ensureLoaded(id, true, false);
        return fetchEntry(
            this::findFirstEntry,
            x -> x == null ? Range.all() : Range.atMost(new CaseInsensitiveKey(x.getKey())),
            false, id
        );
    }

    /**
     * Copies the first entry of the first block that is found and non-empty. Missing blocks are
     * skipped here, where requireBlock would fail.
     */
    private Entry<String, CacheValue> findFirstEntry() {
        synchronized (lock) {
            for (ChildrenBlockEntry e : chain) {
                var block = getBlock(e);
                if (block != null) {
                    var nested = block.getEntries().firstEntry();
                    if (nested != null) {
                        return copyEntry(nested);
                    }
                }
            }
            return null;
        }
    }

    @Override
    public Entry<String, CacheValue> lastEntry() {
        // Mirror of firstEntry: the recheck span is at or above the found key and is searched from
        // the top.
        Integer id = findLastId();
        ensureLoaded(id, true, false);
        return fetchEntry(
            this::findLastEntry,
            x -> x == null ? Range.all() : Range.atLeast(new CaseInsensitiveKey(x.getKey())),
            true, id
        );
    }

    private Entry<String, CacheValue> findLastEntry() {
        synchronized (lock) {
            for (ChildrenBlockEntry e : Lists.reverse(chain)) {
                var block = getBlock(e);
                if (block != null) {
                    var nested = block.getEntries().lastEntry();
                    if (nested != null) {
                        return copyEntry(nested);
                    }
                }
            }
            return null;
        }
    }

    @Override
    public Entry<String, CacheValue> higherEntry(String key) {
        Objects.requireNonNull(key);
        CaseInsensitiveKey k = new CaseInsensitiveKey(key);
        Integer id = findFirstIdInRange(Range.greaterThan(k));
        ensureLoaded(id, true, false);
        return fetchEntry(
            () -> findHigherInChain(key),
            x -> x == null ? Range.greaterThan(k) : Range.openClosed(k, new CaseInsensitiveKey(x.getKey())),
            false, id
        );
    }

    /**
     * Until a block passes equalsLast(key), each block passing isBeforeLast is asked for its own
     * higherEntry. After such a block, the first entry of any later non-empty block answers. A
     * block passing neither test is skipped.
     */
    private Entry<String, CacheValue> findHigherInChain(String key) {
        synchronized (lock) {
            boolean afterLast = false;
            for (ChildrenBlockEntry e : chain) {
                if (afterLast) {
                    var block = getBlock(e);
                    if (block != null) {
                        var nested = block.getEntries().firstEntry();
                        if (nested != null) {
                            return copyEntry(nested);
                        }
                    }
                } else if (e.isBeforeLast(key)) {
                    var block = getBlock(e);
                    if (block != null) {
                        var nested = block.getEntries().higherEntry(key);
                        if (nested != null) {
                            return copyEntry(nested);
                        }
                    }
                } else if (e.equalsLast(key)) {
                    afterLast = true;
                }
            }
            return null;
        }
    }

    @Override
    public Entry<String, CacheValue> ceilingEntry(String key) {
        Objects.requireNonNull(key);
        CaseInsensitiveKey k = new CaseInsensitiveKey(key);
        // Loads the first fragment at or above key. The recheck span is [key, found], or
        // everything from key upward when nothing was found.
        Integer id = findFirstIdInRange(Range.atLeast(k));
        ensureLoaded(id, true, false);
        return fetchEntry(
            () -> findCeilingInChain(key),
            x -> x == null ? Range.atLeast(k) : Range.closed(k, new CaseInsensitiveKey(x.getKey())),
            false, id
        );
    }

    /**
     * Searches the blocks passing isToLast in chain order; the first one that is found and has a
     * ceiling entry answers.
     */
    private Entry<String, CacheValue> findCeilingInChain(String key) {
        synchronized (lock) {
            for (ChildrenBlockEntry e : chain) {
                if (e.isToLast(key)) {
                    var block = getBlock(e);
                    if (block != null) {
                        var nested = block.getEntries().ceilingEntry(key);
                        if (nested != null) {
                            return copyEntry(nested);
                        }
                    }
                }
            }
            return null;
        }
    }

    @Override
    public Entry<String, CacheValue> lowerEntry(String key) {
        Objects.requireNonNull(key);
        CaseInsensitiveKey k = new CaseInsensitiveKey(key);
        // Loads the last fragment below key. The recheck span is [found, key), searched from the
        // top.
        Integer id = findLastIdInRange(Range.lessThan(k));
        ensureLoaded(id, true, false);
        return fetchEntry(
            () -> findLowerInChain(key),
            x -> x == null ? Range.lessThan(k) : Range.closedOpen(new CaseInsensitiveKey(x.getKey()), k),
            true, id
        );
    }

    /**
     * Mirror of findHigherInChain in reverse chain order. Blocks passing isAfterFirst answer with
     * their lowerEntry. After a block passes equalsFirst, the last entry of any earlier non-empty
     * block answers.
     */
    private Entry<String, CacheValue> findLowerInChain(String key) {
        synchronized (lock) {
            boolean fromFirst = false;
            for (ChildrenBlockEntry e : Lists.reverse(chain)) {
                if (fromFirst) {
                    var block = getBlock(e);
                    if (block != null) {
                        var nested = block.getEntries().lastEntry();
                        if (nested != null) {
                            return copyEntry(nested);
                        }
                    }
                } else if (e.isAfterFirst(key)) {
                    var block = getBlock(e);
                    if (block != null) {
                        var nested = block.getEntries().lowerEntry(key);
                        if (nested != null) {
                            return copyEntry(nested);
                        }
                    }
                } else if (e.equalsFirst(key)) {
                    fromFirst = true;
                }
            }
            return null;
        }
    }

    @Override
    public Entry<String, CacheValue> floorEntry(String key) {
        Objects.requireNonNull(key);
        CaseInsensitiveKey k = new CaseInsensitiveKey(key);
        // Loads the last fragment at or below key. The recheck span is [found, key].
        Integer id = findLastIdInRange(Range.atMost(k));
        ensureLoaded(id, true, false);
        return fetchEntry(
            () -> findFloorInChain(key),
            x -> x == null ? Range.atMost(k) : Range.closed(new CaseInsensitiveKey(x.getKey()), k),
            true, id
        );
    }

    private Entry<String, CacheValue> findFloorInChain(String key) {
        synchronized (lock) {
            // Walks blocks from the end; the first block passing isFromFirst that is found and has
            // a floor entry answers.
            for (ChildrenBlockEntry e : Lists.reverse(chain)) {
                if (e.isFromFirst(key)) {
                    var block = getBlock(e);
                    if (block != null) {
                        var nested = block.getEntries().floorEntry(key);
                        if (nested != null) {
                            return copyEntry(nested);
                        }
                    }
                }
            }
            return null;
        }
    }

    @Override
    public Comparator<String> comparator() {
        // The same order used for every TreeMap this class builds, so copies and sub-maps sort
        // like this map.
        return ChildrenMap.caseInsensitiveOrder;
    }

    @Override
    public CacheValue put(String k, CacheValue v) {
        // Public mutation is refused; keyView's put and remove route here as well and throw.
        throw new UnsupportedOperationException("this map view is unmodifiable");
    }

    @Override
    public CacheValue remove(Object k) {
        throw new UnsupportedOperationException("this map view is unmodifiable");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("this map view is unmodifiable");
    }

    @Override
    public String toString() {
        // Keys, then the chain, then the fragment index, for diagnostics.
        return "["+ String.join(", ", navigableKeySet()) +"]\n"+ chain +"\n"+ chain.getFragment();
    }

    /**
     * This lookup and the four below return null when the node has no fragments map, which
     * ensureLoaded treats as nothing to load. lock is taken only in the other case.
     */
    private Integer findIdForKey(String key) {
        if (node.getFragments() != null) {
            synchronized (lock) {
                return chain.getFragment().valueAt(new CaseInsensitiveKey(key));
            }
        } else {
            return null;
        }
    }

    private Integer findFirstId() {
        if (node.getFragments() != null) {
            synchronized (lock) {
                return chain.getFragment().firstValue();
            }
        } else {
            return null;
        }
    }

    private Integer findFirstIdInRange(Range<CaseInsensitiveKey> range) {
        if (node.getFragments() != null) {
            synchronized (lock) {
                return chain.getFragment().firstValueIn(range);
            }
        } else {
            return null;
        }
    }

    private Integer findLastId() {
        if (node.getFragments() != null) {
            synchronized (lock) {
                return chain.getFragment().lastValue();
            }
        } else {
            return null;
        }
    }

    private Integer findLastIdInRange(Range<CaseInsensitiveKey> range) {
        if (node.getFragments() != null) {
            synchronized (lock) {
                return chain.getFragment().lastValueIn(range);
            }
        } else {
            return null;
        }
    }

    /**
     * Answers a navigation query that may span fragments not yet on disk. The supplier searches
     * only blocks already present, and the range function maps its candidate (or null) to the key
     * span that could still hold a nearer answer. If a not-downloaded fragment lies in that span,
     * it is loaded and the search repeats. For example, higherEntry("b") finding "f" checks the
     * span ("b", "f"]. Each pass adds a new id to visited, so the loop ends after at most one pass
     * per fragment.
     */
    private Entry<String, CacheValue> fetchEntry(Supplier<Entry<String, CacheValue>> f, Function<Entry<String, CacheValue>, Range<CaseInsensitiveKey>> id, boolean checkDownloaded, Integer startId) {
        Set<Integer> visited = new HashSet<>();
        // The caller already loaded the starting fragment, so it is never rechecked.
        if (startId != null) {
            visited.add(startId);
        }
        while (true) {
            var e = f.get();
            var r = id.apply(e);
            // Recomputed on each pass, because a newly loaded fragment can change the candidate
            // and therefore its span.
            Integer missing = findUnloadedId(r, checkDownloaded, visited);
            if (missing == null) {
                return e;
            } else {
                visited.add(missing);
                // May download and sleep; the repeated search then sees the new blocks.
                ensureLoaded(missing, true, false);
            }
        }
    }

    /**
     * Finds the nearest fragment in range that exists, is not downloaded and has not been visited.
     * desc true searches from the top through lastMatchIn, as lastEntry, lowerEntry and floorEntry
     * need; false searches from the bottom.
     */
    private Integer findUnloadedId(Range<CaseInsensitiveKey> key, boolean desc, Set<Integer> visited) {
        ConcurrentMap<Integer, Fragment> fragments = node.getFragments();
        if (fragments != null) {
            var cond = (IntPredicate) id -> {
                if (visited.contains(id)) {
                    return false;
                }
                Fragment fragment = fragments.get(id);
                return fragment != null && !fragment.isDownloaded();
            };
            synchronized (lock) {
                var cache = chain.getFragment();
                return desc
                    ? cache.lastMatchIn(key, cond)
                    : cache.firstMatchIn(key, cond);
            }
        } else {
            return null;
        }
    }

    /**
     * Makes fragment id available before a read or write. It does nothing for a null id, a closed
     * node, a node without fragments, an unknown id, a detached fragment, cloud version -3, or a
     * merging node. allowDownload only adds a markAccessed call, and nameRange turns a missing
     * fragment into FragmentDownloadRequiredException instead of a download.
     */
    private void ensureLoaded(Integer id, boolean allowDownload, boolean nameRange) {
        if (id == null) {
            return;
        }
        if (node.isClosed()) {
            return;
        }
        ConcurrentMap<Integer, Fragment> fragments = node.getFragments();
        if (fragments == null) {
            return;
        }
        Fragment fragment = fragments.get(id);
        if (fragment == null) {
            return;
        }
        // A node merging a fragment downloaded from the clouds holds that fragment's children as
        // they are.
        if (fragment.isDetached() || fragment.getCloudVersion() == -3L || node.isMerging()) {
            return;
        }
        // Loading applies only to the thread holding lock, as in getSubMap, countRange and toTreeMap.
        // So a missing fragment must fail fast here and never reach downloadOnDemand, which can
        // sleep.
        if (Thread.holdsLock(lock) && loading) {
            if (!fragment.isDownloaded()) {
                throw new FragmentDownloadRequiredException(fragment.getKey());
            }
        } else {
            if (allowDownload) {
                node.getNamespace().getMetadataStore().markAccessed(fragment);
            }
            if (!fragment.isDownloadedLocked()) {
                if (nameRange) {
                    throw new FragmentDownloadRequiredException(fragment.getKey());
                }
                Loggers.systemLogger.info("Going to check condition to download {} on demand", fragment.getKey());
                downloadOnDemand(fragment);
            }
        }
    }

    /**
     * Blocks until fragment is downloaded. The root fragment, if any, is held for the whole wait
     * and dropped in finally. Each attempt runs under the namespace read lock and checks
     * isDownloadedLocked again, since another thread may have finished the download. With disk
     * space it deserializes as TRASH when the fragment index lists the fragment under TRASH, and
     * as LIVE otherwise. Without space it sleeps 2.5 s outside the read lock and retries, with no
     * limit.
     */
    private void downloadOnDemand(Fragment fragment) {
        DirectoryNamespace dns = node.getNamespace();
        Loggers.systemLogger.info("Fragment {} needs to be downloaded via children request", fragment.getKey());
        Fragment rootFragment = node.getRootFragment();
        if (rootFragment != null) {
            rootFragment.acquireOrThrow();
        }
        try {
            boolean retry = true;
            while (retry) {
                dns.lockRead();
                try {
                    if (fragment.isDownloadedLocked()) {
                        retry = false;
                    } else {
                        if (dns.getMetadataStore().hasDiskSpace()) {
                            Loggers.systemLogger.info("Starting fragment download on demand {} via children request", fragment.getKey());
                            // The reference keeps the fragment held while it is deserialized and
                            // is released in finally even if deserialization throws.
                            fragment.addReference();
                            try {
                                dns.getFragmentDeserializer().deserializeOnDemand(fragment, dns.getMetadataStore().getFragmentIndex().hasFragment(fragment.getKey(), FragmentType.TRASH) ? FragmentType.TRASH : FragmentType.LIVE);
                                if (rootFragment != null) {
                                    dns.getMetadataStore().markAccessed(rootFragment);
                                }
                            } finally {
                                fragment.releaseReference();
                            }
                            retry = false;
                        } else {
                            Loggers.systemLogger.warn("No space available for new fragment {} to be downloaded via children, will retry", fragment.getKey());
                        }
                    }
                } catch (PlainException ex) {
                    // PlainException is rethrown as the unchecked FragmentException; the finally
                    // still releases the read lock.
                    throw new FragmentException(ex);
                } finally {
                    dns.unlockRead();
                }
                if (retry) {
                    try {
                        Thread.sleep(2500);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(ex);
                    }
                }
            }
        } finally {
            if (rootFragment != null) {
                rootFragment.dropReference();
            }
        }
    }

    /**
     * Like getBlock, but a missing block is logged and thrown as IllegalStateException. The ids of
     * fragments overlapping the entry's range go into the message only when the node is tracing.
     * The parameter shadows the field, hence this.node.
     */
    private ChildrenMap requireBlock(ChildrenBlockEntry node) {
        var block = getBlock(node);
        if (block == null) {
            String info = "";
            if (this.node.isTracing()) {
                info = chain.getFragment().valuesIn(rangeOf(node)).toString();
            }
            IllegalStateException exception = new IllegalStateException(
                String.format(
                    "Could not find, for node (%s, %d), directory children block with ID = %d. Fr indices = %s",
                    this.node.getName(), this.node.getId(), node.getBlockId(), info
                )
            );
            Loggers.systemLogger.error("", exception);
            throw exception;
        }
        return block;
    }

    /**
     * A pending op takes precedence over the repository, so uncommitted changes are seen before
     * persist runs, and a pending delete returns the op's value instead of the stored block.
     */
    private ChildrenMap getBlock(ChildrenBlockEntry node) {
        var op = pendingBlocks.get(node.getBlockId());
        if (op != null) {
            return op.getValue();
        } else {
            return this.node.getNamespace().getMetadataStore().getRepository().getChildrenBlock(node.getBlockId());
        }
    }

    /**
     * New blocks are queued as PUTs under block.getVersion(), while updateNode keys its ops by the
     * entry's getBlockId and getBlock looks them up by getBlockId.
     */
    private ChildrenMap newBlockWith(String key, CacheValue value) {
        ChildrenMap block = new ChildrenMap();
        block.getEntries().put(key, value);
        pendingBlocks.put(block.getVersion(), ChildrenOp.put(block));
        return block;
    }

    private ChildrenMap newBlockFrom(Map<String, CacheValue> copy) {
        ChildrenMap block = new ChildrenMap();
        block.getEntries().putAll(copy);
        pendingBlocks.put(block.getVersion(), ChildrenOp.put(block));
        return block;
    }

    /**
     * Refreshes the entry's names and bounds from block and records a PUT, replacing any earlier
     * op for that block id, so persist writes only the block's latest state.
     */
    private void updateNode(ChildrenBlockEntry node, ChildrenMap block) {
        node.update(block.getNameSet());
        pendingBlocks.put(node.getBlockId(), ChildrenOp.put(block));
    }

    private void markRemoved(ChildrenMap v) {
        pendingBlocks.put(v.getVersion(), ChildrenOp.delete());
    }

    private void applyChange(long uuid, ChildrenOp<ChildrenMap> change, BatchWriter batch) {
        switch (change.getType()) {
            // DELETE passes the map key as the id to delete. An op type other than PUT or DELETE
            // raises AssertionError.
            case PUT -> node.getNamespace().getMetadataStore().getRepository().putChildrenBlock(change.getValue(), batch);
            case DELETE -> node.getNamespace().getMetadataStore().getRepository().deleteChildrenBlock(uuid, batch);
            default -> throw new AssertionError(String.format("unexpected enum value %s", change.getType()));
        }
    }

    /**
     * An immutable snapshot, so callers cannot write into a block's map through setValue.
     */
    private static Entry<String, CacheValue> copyEntry(Entry<String, CacheValue> e) {
        return new AbstractMap.SimpleImmutableEntry<>(e);
    }

    /**
     * @return a key view over the blocks that never triggers on-demand fragment loading
     */
    private NavigableSet<String> keyView() {
        // A fresh forwarding map is built on each call. Its delegate answers every lookup through
        // the chain's find helpers, and StandardNavigableKeySet derives the key set from those
        // navigation methods.
        return new ForwardingNavigableMap<String, CacheValue>() {
            @Override
            protected NavigableMap<String, CacheValue> delegate() {
                // delegate() builds a new wrapper each time; the wrapper keeps no state beyond the
                // outer instance.
                return new AbstractNavigableMap<String, CacheValue>() {
                    @Override
                    public boolean containsKey(Object key) {
                        return findValue(key) != null;
                    }

                    @Override
                    public CacheValue get(Object key) {
                        return findValue(key);
                    }

                    @Override
                    public boolean isEmpty() {
                        // Uses the chain rather than the fragment index, so emptiness reflects
                        // only the blocks present.
                        return isChainEmpty();
                    }

                    @Override
                    public Entry<String, CacheValue> firstEntry() {
                        return findFirstEntry();
                    }

                    @Override
                    public Entry<String, CacheValue> lastEntry() {
                        return findLastEntry();
                    }

                    @Override
                    public Entry<String, CacheValue> lowerEntry(String key) {
                        return findLowerInChain(key);
                    }

                    @Override
                    public Entry<String, CacheValue> floorEntry(String key) {
                        return findFloorInChain(key);
                    }

                    @Override
                    public Entry<String, CacheValue> ceilingEntry(String key) {
                        return findCeilingInChain(key);
                    }

                    @Override
                    public Entry<String, CacheValue> higherEntry(String key) {
                        return findHigherInChain(key);
                    }

                    @Override
                    public Comparator<? super String> comparator() {
                        return MetadataCacheMap.this.comparator();
                    }

                    @Override
                    public CacheValue put(String k, CacheValue v) {
                        // Writes route to the outer map, which throws
                        // UnsupportedOperationException, keeping the view read-only.
                        return MetadataCacheMap.this.put(k, v);
                    }

                    @Override
                    public CacheValue remove(Object k) {
                        return MetadataCacheMap.this.remove(k);
                    }
                };
            }

            @Override
            public NavigableSet<String> navigableKeySet() {
                return new ForwardingNavigableMap.StandardNavigableKeySet();
            }
        }.navigableKeySet();
    }

    /**
     * Result of locateNode: the entry's index in chain and the entry itself, which putChild uses
     * to write the entry back or to insert a split block after it.
     */
    private static final class Position {
        final int index;
        final ChildrenBlockEntry node;

        Position(int index, ChildrenBlockEntry node) {
            this.index = index;
            this.node = Objects.requireNonNull(node);
        }
    }
}
