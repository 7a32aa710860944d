package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node's planned version order from RollbackPlanner: the versions with the new current one
 * first, the versions whose pending count changes (with that count), and the versions to mark as
 * removed.
 */
public final class PathVersions {
  private final List<FileVersion> versions;
  private final Map<FileVersion, Long> changedCounts;
  private final Set<FileVersion> removed;

  public PathVersions(List<FileVersion> versions, Map<FileVersion, Long> changedCounts, Set<FileVersion> removed) {
    this.versions = versions;
    this.changedCounts = changedCounts;
    this.removed = removed;
  }

  public List<FileVersion> getVersions() {
    return versions;
  }

  /**
   * The versions brought back, keyed with their pending count.
   */
  public Map<FileVersion, Long> getRestored() {
    return changedCounts;
  }

  /**
   * The same map as getRestored, under the name the rollback event log reads it by.
   */
  public Map<FileVersion, Long> getFileVersionMap() {
    return changedCounts;
  }

  public Set<FileVersion> getRemoved() {
    return removed;
  }
}
