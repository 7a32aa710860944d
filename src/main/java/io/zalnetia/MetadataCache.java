/*
 * Caches ChildrenMap values by numeric id in a least-recently-used map wrapped for synchronized
 * access, so each call, computeEntry included, runs under the wrapper's single lock.
 */
package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.ChildrenMap;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.collections4.map.LRUMap;

public class MetadataCache {

  private static final int DEFAULT_SIZE = 100000;
  /**
   * Evaluates to 100; once the map is full, adding a new id evicts the least recently used entry.
   */
  private static final int CAPACITY = Math.max(1, 100);

  private final Map<Long, ChildrenMap> entries;

  public MetadataCache() {
    this.entries = Collections.synchronizedMap(new LRUMap<>(CAPACITY));
  }

  public ChildrenMap getEntry(long id) {
    return entries.get(id);
  }

  public void putEntry(long id, ChildrenMap value) {
    entries.put(id, value);
  }

  public void replaceEntry(long id, ChildrenMap value) {
    entries.replace(id, value);
  }

  public void removeEntry(long id) {
    entries.remove(id);
  }

  public ChildrenMap computeEntry(long id, Function<? super Long, ChildrenMap> calculation) {
    return entries.computeIfAbsent(id, calculation);
  }
}
