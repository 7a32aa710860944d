/*
 * Holds one block of a directory's children as a map from child name to an inode and NitriteId
 * pair, ordered case-insensitively, and converts it to and from a NitriteDocument. The document
 * stores the children as three parallel arrays of names, inodes and id strings. Reading wraps
 * those arrays in a minimal sorted-map view that seeds a concurrent skip-list map in one step.
 * Writing walks the map in key order to fill the arrays.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import com.google.common.collect.Iterators;

import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class OldChildrenBlock {
  public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.metadata.ChildrenBlock";

  public static final NitriteDocumentConverter<OldChildrenBlock> DOC_CONVERTER = new DocConverter();
  /**
   * Names that differ only in case compare equal, so "Readme" and "README" occupy a single entry
   * in a block.
   */
  public static final Comparator<String> COMPARATOR = String.CASE_INSENSITIVE_ORDER;

  private final NitriteId idField;
  private final NavigableMap<String, OldInodeNitriteIdPair> childrenMap;

  public OldChildrenBlock() {
    this.idField = NitriteId.createNewId();
    this.childrenMap = newChildrenMap();
  }

  /**
   * Used by the document converter; the id must be non-null, and the map supplies both the entries
   * and the ordering.
   */
  private OldChildrenBlock(NitriteId id, FakeSortedMap map) {
    this.idField = Objects.requireNonNull(id);
    this.childrenMap = newChildrenMap(map);
  }

  public NitriteId getNitriteId() {
    return idField;
  }

  public NavigableMap<String, OldInodeNitriteIdPair> getChildren() {
    return childrenMap;
  }

  public NavigableSet<String> getChildKeys() {
    return childrenMap.navigableKeySet();
  }

  private static NavigableMap<String, OldInodeNitriteIdPair> newChildrenMap() {
    return new ConcurrentSkipListMap<>(COMPARATOR);
  }

  /**
   * The skip-list map takes its comparator from the given sorted map and reads its entries in
   * iteration order as already sorted, so stored names must be in ascending case-insensitive
   * order.
   */
  private static NavigableMap<String, OldInodeNitriteIdPair> newChildrenMap(FakeSortedMap map) {
    return new ConcurrentSkipListMap<>(map);
  }

  @Override
  public String toString() {
    return "OldChildrenBlock[idField=" + idField.asString() + ", childrenMap=" + childrenMap + "]";
  }

  // sorted-map view over the stored arrays, only used to seed the skip-list map
  private static final class FakeSortedMap extends AbstractMap<String, OldInodeNitriteIdPair>
      implements SortedMap<String, OldInodeNitriteIdPair> {

    /**
     * Only the comparator and this entry set are used; size and iteration come from AbstractMap
     * over it, and every range or end-key method throws.
     */
    private final Set<Map.Entry<String, OldInodeNitriteIdPair>> entrySet;

    public FakeSortedMap(String[] keys, long[] inodes, String[] nitriteIds) {
      this.entrySet = new FakeEntrySet(keys, inodes, nitriteIds);
    }

    @Override
    public Comparator<? super String> comparator() {
      return OldChildrenBlock.COMPARATOR;
    }

    @Override
    public Set<Map.Entry<String, OldInodeNitriteIdPair>> entrySet() {
      return this.entrySet;
    }

    @Override
    public SortedMap<String, OldInodeNitriteIdPair> subMap(String fromKey, String toKey) {
      throw new UnsupportedOperationException("not supposed to be called");
    }

    @Override
    public SortedMap<String, OldInodeNitriteIdPair> headMap(String toKey) {
      throw new UnsupportedOperationException("not supposed to be called");
    }

    @Override
    public SortedMap<String, OldInodeNitriteIdPair> tailMap(String fromKey) {
      throw new UnsupportedOperationException("not supposed to be called");
    }

    @Override
    public String firstKey() {
      throw new UnsupportedOperationException("not supposed to be called");
    }

    @Override
    public String lastKey() {
      throw new UnsupportedOperationException("not supposed to be called");
    }
  }

  private static final class FakeEntrySet extends AbstractSet<Map.Entry<String, OldInodeNitriteIdPair>> {

    private final Map.Entry<String, OldInodeNitriteIdPair>[] entries;

    @SuppressWarnings("unchecked")
    public FakeEntrySet(String[] keys, long[] inodes, String[] nitriteIds) {
      // Entry i pairs keys[i] with inodes[i] and nitriteIds[i], cut to the shortest array: with 3
      // names, 2 inodes and 3 ids, only the first 2 children are built.
      final int len = Math.min(keys.length, Math.min(inodes.length, nitriteIds.length));
      this.entries = (Map.Entry<String, OldInodeNitriteIdPair>[]) new Map.Entry<?, ?>[len];
      for (int i = 0; i < len; i++) {
        // Map.entry rejects null keys and values, so a null name in the stored array throws
        // NullPointerException here.
        this.entries[i] = Map.entry(keys[i], new OldInodeNitriteIdPair(inodes[i], new NitriteId(nitriteIds[i])));
      }
    }

    @Override
    public int size() {
      return this.entries.length;
    }

    @Override
    public Iterator<Map.Entry<String, OldInodeNitriteIdPair>> iterator() {
      return Iterators.forArray(this.entries);
    }

  }

  private static final class DocConverter implements NitriteDocumentConverter<OldChildrenBlock> {

    /**
     * Document keys for each field; the three children arrays go under "1", "2" and "3", and
     * NUM_FIELDS, here 4, is passed when a document is created.
     */
    private static enum DBField {
      NITRITE_ID("idField"),
      CHILDREN_KEYS("1"),
      CHILDREN_INODES("2"),
      CHILDREN_NITRITE_IDS("3");

      private static final int NUM_FIELDS = DBField.values().length;

      private final String key;

      private DBField(String keyName) {
        this.key = Objects.requireNonNull(keyName);
      }

      String asString() {
        return key;
      }
    }

    @Override
    public OldChildrenBlock fromDocument(NitriteDocument document) {
      final String[] keys = (String[]) document.get(DBField.CHILDREN_KEYS.asString());
      final long[] inodes = (long[]) document.get(DBField.CHILDREN_INODES.asString());
      final String[] nitriteIds = (String[]) document.get(DBField.CHILDREN_NITRITE_IDS.asString());
      return new OldChildrenBlock(
          (NitriteId) document.get(DBField.NITRITE_ID.asString()),
          new FakeSortedMap(keys, inodes, nitriteIds));
    }

    @Override
    public NitriteDocument toDocument(OldChildrenBlock object) {
      // The arrays are sized from the map's size and filled in its ascending case-insensitive
      // order, which the reading side relies on.
      final int numChildren = object.childrenMap.size();
      final String[] keys = new String[numChildren];
      final long[] inodes = new long[numChildren];
      final String[] nitriteIds = new String[numChildren];
      int i = 0;
      for (Map.Entry<String, OldInodeNitriteIdPair> entry : object.childrenMap.entrySet()) {
        keys[i] = entry.getKey();
        inodes[i] = entry.getValue().getInode();
        // Child ids are kept as strings and rebuilt with new NitriteId on reading, while the
        // block's own id is put as the NitriteId object.
        nitriteIds[i] = entry.getValue().getNitriteId().asString();
        i++;
      }

      final NitriteDocument document =
          NitriteDocument.newNitriteDocument(DBField.NUM_FIELDS);
      document.put(DBField.NITRITE_ID.asString(), object.idField);
      document.put(DBField.CHILDREN_KEYS.asString(), keys);
      document.put(DBField.CHILDREN_INODES.asString(), inodes);
      document.put(DBField.CHILDREN_NITRITE_IDS.asString(), nitriteIds);

      return document;
    }

  }
}
