/*
 * Carries what a version merge or trim produced: for each inode, the version numbers and blocks
 * that became deletable, plus byte totals and whether any version was marked rather than removed.
 * The maps start empty, so callers can iterate them without null checks. The setters replace a
 * whole map.
 */
package io.zalnetia;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Result from the merging of two versions. */
public class VersionMergeResult {

  // Inode -> deleted version numbers
  private Map<Long, List<Long>> versionsByFile = new HashMap<>();

  // Map<Inode, Set<BlockCost>> = Deleted blocks
  private Map<Long, Set<BlockCost>> blocksByFile = new HashMap<>();

  /**
   * Grows through addBytes; FileVersionManager adds the added-bytes cost here.
   */
  private long bytes = 0L;
  /**
   * mergeVersions stores the removed-bytes cost here.
   */
  private long elapsed = 0L;
  private boolean restored = false;

  public VersionMergeResult() {
    // NOOP
  }

  public Map<Long, List<Long>> getVersionsByFile() {
    return versionsByFile;
  }

  public void setVersionsByFile(Map<Long, List<Long>> versionsByFile) {
    this.versionsByFile = versionsByFile;
  }

  public Map<Long, Set<BlockCost>> getBlocksByFile() {
    return blocksByFile;
  }

  public void setBlocksByFile(Map<Long, Set<BlockCost>> blocksByFile) {
    this.blocksByFile = blocksByFile;
  }

  public long getBytes() {
    return this.bytes;
  }

  public void addBytes(long bytes) {
    this.bytes += bytes;
  }

  public boolean isRestored() {
    return restored;
  }

  public void setRestored(boolean restored) {
    this.restored = restored;
  }

  public long getElapsed() {
    return elapsed;
  }

  public void setElapsed(long elapsed) {
    this.elapsed = elapsed;
  }
}
