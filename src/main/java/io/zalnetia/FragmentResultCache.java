package io.zalnetia;

import io.zalnetia.objectStorage.client.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The prefetched fragments of one folder: each requested fragment is pending until its result
 * arrives, and is taken out once read. Clearing starts a new epoch, so results of requests made
 * before it are dropped. Not thread-safe: DownloadScheduler guards it with its lock.
 */
public final class FragmentResultCache {

    private final String namespace;
    private final Map<String, Result> entries = new HashMap<>();
    private long epoch;

    public FragmentResultCache(String namespace) {
        this.namespace = Objects.requireNonNull(namespace);
    }

    /**
     * Registers a request for the fragment in the current epoch.
     */
    public FragmentKey createKey(String fragmentId, long offset, long length) {
        FragmentKey key = new FragmentKey(namespace, fragmentId, offset, length, epoch);
        entries.putIfAbsent(key.getId(), null);
        return key;
    }

    /**
     * Whether the fragment was requested, whether or not its result has arrived.
     */
    public boolean contains(String id) {
        return entries.containsKey(id);
    }

    /**
     * Takes the fragment's result out; null while it has not arrived (it stays pending).
     */
    public Result remove(String id) {
        Result result = entries.get(id);
        if (result != null) {
            entries.remove(id);
        }
        return result;
    }

    /**
     * Stores a result, unless its request is from an earlier epoch or was taken out since.
     */
    public void put(FragmentKey key, Result result) {
        if (isCurrentEpoch(key) && entries.containsKey(key.getId())) {
            entries.put(key.getId(), result);
        }
    }

    public boolean isCurrentEpoch(FragmentKey key) {
        return key.getEpoch() == epoch;
    }

    public void clear() {
        entries.clear();
        epoch++;
    }

    /**
     * Bytes held by the results that arrived.
     */
    public long totalBytes() {
        return entries.values().stream().filter(r -> r != null && r.getData() != null).mapToLong(r -> r.getData().length).sum();
    }
}
