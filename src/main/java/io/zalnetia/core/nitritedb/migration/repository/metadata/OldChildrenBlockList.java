/*
 * Presents one directory's children block entries as a single read-only, random-access list
 * spanning a chain of super blocks. The constructor follows next ids from the head super block
 * through the repository, takes fragment ranges from the first super block and counts all entries
 * once. get maps a flat index onto the right super block, and every mutating method throws.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;
import io.zalnetia.core.nitritedb.migration.repository.OldMetadataRepository;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;
import java.util.stream.Collectors;

public class OldChildrenBlockList extends AbstractList<OldChildrenBlockEntry> implements List<OldChildrenBlockEntry>,
    RandomAccess {

  private final Object lock;
  private final List<OldChildrenSuperBlock> superBlocks;
  private final OldFragmentRanges fragmentRanges;
  private final NitriteId headSuperBlockId;
  private final int totalSize;

  public OldChildrenBlockList(OldMetadataRepository repository, OldMetadataDBObject mddbo) {
    // Interned so every list built for the same inode synchronizes on one shared string instance.
    this.lock = ("ocbl_" + mddbo.getInode()).intern();
    this.superBlocks = new ArrayList<>();
    this.fragmentRanges = new OldFragmentRanges();
    this.headSuperBlockId = mddbo.getHeadSuperBlockId();

    NitriteId id = this.headSuperBlockId;
    int index = 0;
    while (id != null) {
      final OldChildrenSuperBlock super_ =
          repository.getChildrenSuperBlock(id);
      // A missing super block ends the chain early: the error is logged with a fresh exception for
      // its stack trace, and the blocks read so far are kept.
      if (super_ == null) {
        Loggers.systemLogger.error(
            "Could not get directory children old super block from DB for [name={}, inode={}, sbId={}, index={}]",
            mddbo.getName(), mddbo.getInode(), id, index, new Exception());
        break;
      }
      this.superBlocks.add(super_);
      id = super_.getNextId();
      index++;
    }

    if (!this.superBlocks.isEmpty()) {
      this.fragmentRanges.deserialize(this.superBlocks.getFirst().getFragmentRanges());
    }

    long nc = 0;
    for (OldChildrenSuperBlock super_ : this.superBlocks) {
      // addExact throws ArithmeticException on long overflow, and saturatedCast then clamps a
      // count above Integer.MAX_VALUE to that value.
      nc = Math.addExact(nc, super_.getEntries().size());
    }
    this.totalSize = Ints.saturatedCast(nc);
  }

  NitriteId getHeadSuperBlockId() {
    return headSuperBlockId;
  }

  OldFragmentRanges getFragmentRanges() {
    synchronized (this.lock) {
      return this.fragmentRanges;
    }
  }

  @Override
  public int size() {
    synchronized (this.lock) {
      return this.totalSize;
    }
  }

  @Override
  public OldChildrenBlockEntry get(int index) {
    synchronized (this.lock) {
      Preconditions.checkElementIndex(index, this.totalSize, "children-block-list get index");
      // Subtracts each super block's size in turn: with sizes 3 and 5, index 4 skips the first
      // block, leaving 1, and returns entry 1 of the second.
      int pickupIndex = index;
      for (OldChildrenSuperBlock super_ : this.superBlocks) {
        final int size = super_.getEntries().size();
        if (pickupIndex < size) {
          return super_.getEntries().get(pickupIndex);
        }
        pickupIndex -= size;
      }
      // Reached only when the super blocks hold fewer entries than counted at construction.
      throw new AssertionError("Programming error! Index out of bounds on get: " + index);
    }
  }

  @Override
  public OldChildrenBlockEntry set(int index, OldChildrenBlockEntry element) {
    // AbstractList routes add(E) to add(int, E) and clearing a non-empty list to remove(int), so
    // those also throw.
    throw new UnsupportedOperationException("writing to old children block list is disabled");
  }

  @Override
  public void add(int index, OldChildrenBlockEntry element) {
    throw new UnsupportedOperationException("writing to old children block list is disabled");
  }

  @Override
  public OldChildrenBlockEntry remove(int index) {
    throw new UnsupportedOperationException("writing to old children block list is disabled");
  }

  @Override
  public String toString() {
    return "[" + this.stream()
        .map(entry -> {
          return String.format("[%s-%s](%d)", entry.getFirstKey(), entry.getLastKey(),
              entry.getNumChildren());
        })
        .collect(Collectors.joining(", "))
        + "]";
  }
}
