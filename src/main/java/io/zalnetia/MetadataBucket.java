/*
 * Gathers cache entries for the blocks of file versions, keyed by object name, and separately adds
 * up file sizes against a download quota. Each constructor prepares one use: wrapping a given map,
 * starting an empty map with a completeness flag, or tracking a quota with a limiter and a name.
 * In complete mode the map is capped, and once the cap is passed it becomes null and stays null.
 */
package io.zalnetia;

import io.zalnetia.core.general.exceptions.RehydrateQuotaException;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MetadataBucket {
  /**
   * The cap is checked against the entry count plus the incoming block count, before any
   * insertion.
   */
  private static final int MAX_ENTRIES = 1000;

  /**
   * Null after the cap is passed in complete mode, and never set by the quota constructor, so
   * callers of getEntries must allow null.
   */
  private Map<String, CacheEntry> entries;
  private boolean complete;
  /**
   * Set true only by the boolean constructor; updateCreatedEmpty can clear it but never set it
   * again.
   */
  private boolean createdEmpty;
  private final Set<String> seenKeys = new HashSet<>();

  private long usedBytes;
  private VolumeAnalytics limiter;
  private String name;

  public MetadataBucket(Map<String, CacheEntry> entries) {
    this.entries = entries;
    complete = false;
  }

  public MetadataBucket(boolean complete) {
    entries = new HashMap<>();
    this.complete = complete;
    createdEmpty = true;
  }

  /**
   * Leaves entries null and complete false; addSize needs a non-null limiter.
   */
  public MetadataBucket(VolumeAnalytics limiter, String name) {
    usedBytes = 0L;
    this.limiter = limiter;
    this.name = name;
  }

  public Map<String, CacheEntry> getEntries() {
    return entries;
  }

  public boolean isComplete() {
    return complete;
  }

  public void addMetadata(FileVersion metadata) {
    if (complete) {
      if (entries != null) {
        Map blocks = metadata.getBlocks();
        // Example: 990 entries plus a version with 11 blocks gives 1001, which is over 1000, so
        // the map is dropped. The count treats every block as new even when its key already
        // exists, so it can overstate.
        int count = entries.size() + blocks.size();
        if (count <= MAX_ENTRIES) {
          putEntries(metadata);
        } else {
          entries = null;
        }
      }
    } else {
      putEntries(metadata);
    }
  }

  private void putEntries(FileVersion metadata) {
    long inode = metadata.getInodeId();
    metadata.getBlocks().forEach((blockNumber, value) -> {
      // The stored object name wins; only when it is null is a key built from the inode, block
      // number and block version.
      String key = Objects.requireNonNullElse(value.getObjectName(),
          BlockVersionId.formatVersionId(inode, blockNumber, value.getVersion()));
      entries.put(key, new CacheEntry(value));
    });
  }

  public void updateCreatedEmpty(boolean containsFile) {
    if (createdEmpty && !containsFile) {
      createdEmpty = false;
    }
  }

  public boolean isCreatedEmpty() {
    return createdEmpty;
  }

  public Set<String> getSeenKeys() {
    return seenKeys;
  }

  public void addSize(FileVersion metadata) throws RehydrateQuotaException {
    // The total builds up across calls and already includes this version when the quota exception
    // is thrown.
    usedBytes += sizeOf(metadata);
    if (limiter.wouldExceedDownloadQuota(usedBytes)) {
      throw new RehydrateQuotaException(name);
    }
  }

  public static long sizeOf(FileVersion metadata) {
    Map blocks = metadata.getBlocks();
    if (blocks.isEmpty()) return 0;
    // A version with a tail is counted at its full size, whatever blocks it has.
    if (metadata.getTail() != null) return metadata.getSize();

    long fileSize = metadata.getSize();
    // If blockCountFor gives 3, then lastBlock is 2. With blocks 0 and 2 present the result is 16
    // MiB plus (size - 32 MiB). Without block 2, every present block counts as a full 16 MiB.
    int lastBlock = BlockMath.blockCountFor(metadata.getSize()) - 1;
    // blocks are 16 MiB; only the last block may be partial
    if (blocks.containsKey(lastBlock)) {
      int fullBlocks = blocks.size() - 1;
      return (fullBlocks * 16777216L) + (fileSize - (lastBlock * 16777216L));
    }

    return blocks.size() * 16777216L;
  }
}
