/*
 * Summarizes one children block by its id, its first and last names and its child count. It
 * answers whether a name can fall inside, below or above that block, using the same
 * case-insensitive order as the block's map.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;

import java.util.Comparator;
import java.util.NavigableSet;
import java.util.Objects;

public class OldChildrenBlockEntry {
  public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.metadata.ChildrenBlockEntry";

  private static final Comparator<String> CMP = OldChildrenBlock.COMPARATOR;

  private NitriteId blockId;
  private String firstKey;
  private String lastKey;
  private int numChildren;

  public OldChildrenBlockEntry() {}

  public OldChildrenBlockEntry(OldChildrenBlock block) {
    this.blockId = Objects.requireNonNull(block.getNitriteId());
    update(block.getChildKeys());
  }

  public NitriteId getBlockId() {
    return blockId;
  }

  public String getFirstKey() {
    return firstKey;
  }

  public String getLastKey() {
    return lastKey;
  }

  public int getNumChildren() {
    return numChildren;
  }

  /**
   * An empty set clears both keys to null and the count to 0; the block id is not touched.
   */
  public void update(NavigableSet<String> set) {
    this.firstKey = set.isEmpty() ? null : set.first();
    this.lastKey = set.isEmpty() ? null : set.last();
    this.numChildren = set.size();
  }

  public boolean isFirstKey(String key) {
    if (firstKey == null) {
      return false;
    }
    return CMP.compare(key, firstKey) == 0;
  }

  public boolean isLastKey(String key) {
    if (lastKey == null) {
      return false;
    }
    return CMP.compare(key, lastKey) == 0;
  }

  /**
   * An empty block has no first key and counts as lying beyond any name, so this and
   * isGreaterThanLastKey return true, while the mayContain tests return false.
   */
  public boolean isLessThanFirstKey(String key) {
    if (firstKey == null) {
      return true;
    }
    return CMP.compare(key, firstKey) < 0;
  }

  public boolean isGreaterThanLastKey(String key) {
    if (lastKey == null) {
      return true;
    }
    return CMP.compare(key, lastKey) > 0;
  }

  public boolean mayContain(String key) {
    if (firstKey == null || lastKey == null) {
      return false;
    }
    // Both bounds are inclusive and case-insensitive: for first "b" and last "d", "C" and "D"
    // match while "e" does not.
    return CMP.compare(key, lastKey) <= 0 && CMP.compare(key, firstKey) >= 0;
  }

  /**
   * True when a name strictly below key could be in the block: with first key "b", key "c" gives
   * true but "b" gives false; mayContainFloor also accepts a key equal to first.
   */
  public boolean mayContainLower(String key) {
    if (firstKey == null) {
      return false;
    }
    return CMP.compare(key, firstKey) > 0;
  }

  /**
   * Mirror of mayContainLower for the upper end: key must be strictly below the last key, while
   * mayContainCeiling also accepts equality.
   */
  public boolean mayContainHigher(String key) {
    if (lastKey == null) {
      return false;
    }
    return CMP.compare(key, lastKey) < 0;
  }

  public boolean mayContainFloor(String key) {
    if (firstKey == null) {
      return false;
    }
    return CMP.compare(key, firstKey) >= 0;
  }

  public boolean mayContainCeiling(String key) {
    if (lastKey == null) {
      return false;
    }
    return CMP.compare(key, lastKey) <= 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(blockId, firstKey, lastKey, numChildren);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof OldChildrenBlockEntry cbe &&
       (Objects.equals(this.blockId, cbe.blockId) &&
        Objects.equals(this.firstKey, cbe.firstKey) &&
        Objects.equals(this.lastKey, cbe.lastKey) &&
        this.numChildren == cbe.numChildren);
  }

  @Override
  public String toString() {
    return "ChildrenBlockEntry{"
        + "id=" + (blockId == null ? null : blockId.asString())
        + ", first='" + firstKey + "'"
        + ", last='" + lastKey + "'"
        + ", size=" + numChildren
        + "}";
  }
}
