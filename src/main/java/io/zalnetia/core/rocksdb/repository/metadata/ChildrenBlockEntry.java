/*
 * Summarises one block of child names as its id, the case-insensitively first and last names it
 * holds, and its name count, so a lookup can tell from the summary alone whether a name would fall
 * in the block. The id is the owning ChildrenMap's version, and update recomputes the bounds from
 * that map's sorted key set after the map changes. The comparison methods share one rule: a
 * missing bound makes isBeforeFirst and isAfterLast true and every other check false.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.NavigableSet;
import java.util.Objects;

public class ChildrenBlockEntry {
  /**
   * Same comparator as the ChildrenMap key order, so the bounds and these checks agree with how
   * the map sorted the names.
   */
  private static final Comparator<String> caseInsensitiveOrder = ChildrenMap.caseInsensitiveOrder;

  private final long blockId;
  private String first;
  private String last;
  private int size;

  public ChildrenBlockEntry(ChildrenMap children) {
    this.blockId = children.getVersion();
    update(children.getNameSet());
  }

  /**
   * Restores an entry from its compact JSON form, where keys 1 to 4 hold id, first, last and size,
   * as the getters write them.
   */
  @JsonCreator
  public ChildrenBlockEntry(
      @JsonProperty("1") long blockId,
      @JsonProperty("2") String first,
      @JsonProperty("3") String last,
      @JsonProperty("4") int size) {
    this.blockId = blockId;
    this.first = first;
    this.last = last;
    this.size = size;
  }

  @JsonProperty("1")
  public long getBlockId() {
    return blockId;
  }

  @JsonProperty("2")
  public String getFirst() {
    return first;
  }

  @JsonProperty("3")
  public String getLast() {
    return last;
  }

  @JsonProperty("4")
  public int getSize() {
    return size;
  }

  @JsonIgnore
  public void update(NavigableSet<String> nameSet) {
    this.first = nameSet.isEmpty() ? null : nameSet.first();
    this.last = nameSet.isEmpty() ? null : nameSet.last();
    this.size = nameSet.size();
  }

  @JsonIgnore
  public boolean equalsFirst(String name) {
    if (first == null) {
      return false;
    }
    return caseInsensitiveOrder.compare(name, first) == 0;
  }

  @JsonIgnore
  public boolean equalsLast(String name) {
    if (last == null) {
      return false;
    }
    return caseInsensitiveOrder.compare(name, last) == 0;
  }

  @JsonIgnore
  public boolean isBeforeFirst(String name) {
    if (first == null) {
      return true;
    }
    return caseInsensitiveOrder.compare(name, first) < 0;
  }

  @JsonIgnore
  public boolean isAfterLast(String name) {
    if (last == null) {
      return true;
    }
    return caseInsensitiveOrder.compare(name, last) > 0;
  }

  @JsonIgnore
  public boolean isWithin(String name) {
    if (first == null || last == null) {
      return false;
    }
    return caseInsensitiveOrder.compare(name, last) <= 0
        && caseInsensitiveOrder.compare(name, first) >= 0;
  }

  @JsonIgnore
  public boolean isAfterFirst(String name) {
    if (first == null) {
      return false;
    }
    return caseInsensitiveOrder.compare(name, first) > 0;
  }

  @JsonIgnore
  public boolean isBeforeLast(String name) {
    if (last == null) {
      return false;
    }
    return caseInsensitiveOrder.compare(name, last) < 0;
  }

  @JsonIgnore
  public boolean isFromFirst(String name) {
    if (first == null) {
      return false;
    }
    return caseInsensitiveOrder.compare(name, first) >= 0;
  }

  @JsonIgnore
  public boolean isToLast(String name) {
    if (last == null) {
      return false;
    }
    return caseInsensitiveOrder.compare(name, last) <= 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ChildrenBlockEntry that = (ChildrenBlockEntry) o;
    return blockId == that.blockId
        && Objects.equals(first, that.first)
        && Objects.equals(last, that.last)
        && size == that.size;
  }

  @Override
  public int hashCode() {
    return Objects.hash(blockId, first, last, size);
  }

  @Override
  public String toString() {
    return "ChildrenBlockEntry{"
        + "id="
        + blockId
        + ", first='"
        + first
        + '\''
        + ", last='"
        + last
        + '\''
        + ", size="
        + size
        + '}';
  }
}
