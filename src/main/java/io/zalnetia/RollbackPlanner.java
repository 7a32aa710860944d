/*
 * Orders a file's versions for a rollback to a given event, with the pending counts to set and
 * pending entries to drop, returning null when nothing differs from the current order. Matched
 * versions up to the target are kept in place or bumped back, later ones go between, and one may
 * then move to the front.
 */
package io.zalnetia;

import io.zalnetia.common.util.LocalTimeUtil;
import io.zalnetia.core.general.rollback.events.Event;
import io.zalnetia.core.general.rollback.events.VersioningEvent;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;

public final class RollbackPlanner {
  private final VersioningEvent anchorEvent;
  private final NavigableSet<Event> events;

  public RollbackPlanner(final VersioningEvent anchorEvent, final NavigableSet<Event> events) {
    this.anchorEvent = anchorEvent;
    this.events = events;
  }

  public String toKey() {
    if (anchorEvent == null) {
      return null;
    }
    return LocalTimeUtil.format(anchorEvent.getTimestamp())
        + "|"
        + anchorEvent.getPreviousVersion()
        + "|"
        + anchorEvent.getVersion();
  }

  public PathVersions planRollback(
      final FileNode snapshotNode, final Event toEvent, final boolean pendingOnly) {
    final List<FileVersion> queue = new ArrayList<>();
    Map<FileVersion, Long> changedCounts = new HashMap<>();
    final Set<FileVersion> pendingRemoves = new HashSet<>();
    boolean keptInPlace = false;
    boolean changed = false;
    int cursor = 0;
    // Every event must be a VersioningEvent or the cast throws; events with no matching version in
    // the index are skipped.
    for (final var event : events.headSet(toEvent, true).reversed()) {
      final var versionEvent = (VersioningEvent) event;
      final var vfrom = versionEvent.getPreviousVersion();
      final var vto = versionEvent.getVersion();
      final var fileVersion = snapshotNode.getVersionIndex().findVersion(vfrom, vto);
      if (fileVersion != null) {
        var bumpToBack = false;
        if (!pendingOnly) {
          bumpToBack = fileVersion.getPendingCount() > 0;
        } else { // pending only
          // Pending-only: a pending count with snapshot version 0 is recorded and stays; no
          // pending with a snapshot version is marked for removal and bumped; both is bumped;
          // neither stays.
          if (fileVersion.getPendingCount() > 0 && versionEvent.getSnapshotVersionOrZero() == 0) {
            changedCounts.put(fileVersion, (long) fileVersion.getPendingCount());
            changed = true;
          } else if (fileVersion.getPendingCount() == 0 && versionEvent.getSnapshotVersionOrZero() > 0) {
            pendingRemoves.add(fileVersion);
            changed = true;
            bumpToBack = true;
          } else if (fileVersion.getPendingCount() > 0) {
            bumpToBack = true;
          }
        }
        if (bumpToBack) {
          queue.addLast(fileVersion);
        } else {
          keptInPlace = true;
          // In-place versions go at the cursor in walk order, bumped ones at the end: walking A in
          // place, B bumped, C in place gives A, C, B.
          queue.add(cursor++, fileVersion);
        }
      }
    }
    for (final var event : events.tailSet(toEvent, false).reversed()) {
      final var versionEvent = (VersioningEvent) event;
      final var vfrom = versionEvent.getPreviousVersion();
      final var vto = versionEvent.getVersion();
      final var fileVersion = snapshotNode.getVersionIndex().findVersion(vfrom, vto);
      if (fileVersion != null) {
        // Later events land after all in-place versions and before bumped ones, so adding D here
        // gives A, C, D, B.
        queue.add(cursor++, fileVersion);
        if (pendingOnly && fileVersion.getPendingCount() == 0) {
          changed = true;
          pendingRemoves.add(fileVersion);
        }
      }
    }

    // keptInPlace is set only by the first walk, so this runs when no version up to the target
    // stayed in place.
    if (!keptInPlace) {
      moveToFront(pendingOnly, cursor, queue, pendingRemoves, changedCounts);
    }
    if (!changed) {
      // Assumes the version list is at least as long as the queue; any position that differs marks
      // a change.
      var versionList = snapshotNode.getVersionList();
      var size = queue.size();
      for (int i = 0; i < size; i++) {
        if (!Objects.equals(queue.get(i), versionList.get(i))) {
          changed = true;
          break;
        }
      }
    }
    if (!changed) {
      return null;
    }
    final var feed = queue.getFirst();
    // The front version never stays marked for removal, and its pending count is always recorded
    // when above zero.
    if (feed.getPendingCount() > 0 && !changedCounts.containsKey(feed)) {
      changedCounts.put(feed, (long) feed.getPendingCount());
    } else if (feed.getPendingCount() == 0) {
      pendingRemoves.remove(feed);
    }
    return new PathVersions(queue, changedCounts, pendingRemoves);
  }

  // Walks back from the last in-place position and moves the first matching version to the front.
  private static void moveToFront(
      boolean onlyModifyPending,
      int startIdx,
      List<FileVersion> queue,
      Set<FileVersion> pendingRemoves,
      Map<FileVersion, Long> changedCounts) {
    // Starts at index startIdx - 1, or 0 when startIdx is 0; in pending-only mode it moves the
    // first index it checks, otherwise the nearest version with no pending count.
    for (int i = startIdx == 0 ? 0 : startIdx - 1; i >= 0; i--) {
      final var fileVersion = queue.get(i);
      if (onlyModifyPending) {
        queue.remove(i);
        queue.addFirst(fileVersion);
        if (fileVersion.getPendingCount() == 0) {
          pendingRemoves.remove(fileVersion);
        } else {
          changedCounts.put(fileVersion, (long) fileVersion.getPendingCount());
        }
        break;
      } else {
        if (fileVersion.getPendingCount() == 0) {
          queue.remove(i);
          queue.addFirst(fileVersion);
          break;
        }
      }
    }
  }
}
