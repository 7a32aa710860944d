/*
 * Keeps each file's rollback history as a JSON-serialized sorted set of events in the node's
 * ROLLBACK_INFO extended attribute. Each register method loads the set with getRollbackEvents,
 * adds events, and stores the whole set again through saveRollbackEvents. When the set rejects an
 * event as equal to an existing one, the event's timestamp is bumped until it is accepted. Read
 * and write failures in register and prune methods are logged, not thrown. Prune methods save only
 * when something was removed. diffRollbackEvents compares two nodes' histories and returns a
 * serialized set, or null when there is nothing to send.
 */
package io.zalnetia.core.general.rollback;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.PathVersions;
import io.zalnetia.TrashInodes;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.ZalnetiaXAttrs;
import io.zalnetia.core.general.rollback.events.DeleteEvent;
import io.zalnetia.core.general.rollback.events.Event;
import io.zalnetia.core.general.rollback.events.EventType;
import io.zalnetia.core.general.rollback.events.MoveEvent;
import io.zalnetia.core.general.rollback.events.PlaceholderEvent;
import io.zalnetia.core.general.rollback.events.RestoreEvent;
import io.zalnetia.core.general.rollback.events.VersioningEvent;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.core.rocksdb.repository.metadata.VersionInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.SortedSet;
import java.util.TreeSet;

public class RollbackEvents {
    /**
     * Unknown JSON properties are skipped, so stored events that carry extra fields still load.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static NavigableSet<Event> deserialize(byte[] data) throws UserErrorWithCauseAndDetail {
        try {
            // The target type is NavigableSet, so Jackson builds a TreeSet, and Event must
            // therefore be comparable for reading to work.
            return MAPPER.readValue(data, new TypeReference<>() {});
        } catch (IOException e) {
            throw new UserErrorWithCauseAndDetail(UserErrorType.INTERNAL_ERROR, null, e);
        }
    }

    private static byte[] serialize(NavigableSet<Event> events) throws UserErrorWithCauseAndDetail {
        try {
            return MAPPER.writeValueAsBytes(events);
        } catch (IOException e) {
            throw new UserErrorWithCauseAndDetail(UserErrorType.INTERNAL_ERROR, null, e);
        }
    }

    /**
     * Adds a DeleteEvent and then a RestoreEvent in one save; both constructors take only an
     * inode, not a time.
     */
    public static void registerDeleteRestore(FileNode node, long deleteInode, long restoreInode) {
        try {
            NavigableSet<Event> events = getRollbackEvents(node);
            var deleteEvent = new DeleteEvent(deleteInode);
            // TreeSet.add returns false when an element comparing equal is already present, so the
            // timestamp keeps moving up by one until the event no longer collides.
            while (!events.add(deleteEvent)) {
                deleteEvent.incrementTimestamp();
            }
            var restoreEvent = new RestoreEvent(restoreInode);
            while (!events.add(restoreEvent)) {
                restoreEvent.incrementTimestamp();
            }
            saveRollbackEvents(node, events);
            Loggers.systemLogger.debug("Register rollback events - node name={} | inode={} | path={} - adding delete and restore info", node.getName(), node.getInode(), node.getPath());
        } catch (UserErrorWithCauseAndDetail e) {
            Loggers.systemLogger.error("I/O error", e);
        }
    }

    public static void registerMove(FileNode node, long newParentInode, String newName) {
        // Renames that involve a lock-file name on either side, old or new, are not recorded.
        if (CommonUtils.isLockFileName(newName) || CommonUtils.isLockFileName(node.getName())) {
            return;
        }
        try {
            NavigableSet<Event> events = getRollbackEvents(node);
            long now = System.currentTimeMillis();
            var moveEvent = new MoveEvent(now, newParentInode, newName);
            while (!events.add(moveEvent)) {
                moveEvent.incrementTimestamp();
            }
            saveRollbackEvents(node, events);
            Loggers.systemLogger.debug("Register rollback event - node name={} | inode={} | path={} - adding move info - parent={} | name={}",
                    node.getName(), node.getInode(), node.getPath(), newParentInode, newName);
        } catch (UserErrorWithCauseAndDetail e) {
            Loggers.systemLogger.error("I/O error", e);
        }
    }

    public static void registerVersionChange(FileNode node, long newInode, long newVersion, long oldVersion) {
        try {
            NavigableSet<Event> events = getRollbackEvents(node);
            var versioningEvent = new VersioningEvent(System.currentTimeMillis(), newInode, newVersion,
                    oldVersion == 0L ? null : oldVersion);
            while (!events.add(versioningEvent)) {
                versioningEvent.incrementTimestamp();
            }
            saveRollbackEvents(node, events);
            Loggers.systemLogger.debug("Register rollback event - node name={} | inode={} | path={} - previous version change info - inode={} | version={}",
                    node.getName(), node.getInode(), node.getPath(), newInode, newVersion);
        } catch (UserErrorWithCauseAndDetail e) {
            Loggers.systemLogger.error("I/O error", e);
        }
    }

    /**
     * Records a versioning event for every version in pathVersions that has an old-version entry,
     * and may record one more for the first version; all of them go out in a single save at the
     * end.
     */
    public static void registerPathVersions(FileNode node, PathVersions pathVersions, boolean isTrash) {
        try {
            NavigableSet<Event> events = getRollbackEvents(node);
            Map<FileVersion, Long> fileVersionMap = pathVersions.getFileVersionMap();
            if (!fileVersionMap.isEmpty()) {
                // The list is walked from its last element to its first, so later entries are
                // added first and take the earliest timestamps when they collide.
                for (FileVersion version : pathVersions.getVersions().reversed()) {
                    Long oldVersion = fileVersionMap.get(version);
                    if (oldVersion == null) {
                        continue;
                    }
                    addVersionChange(node, isTrash, version.getInodeNumber(), version.getVersion(), oldVersion, events);
                }
            }
            // If the first version has no old-version entry, it is recorded with 0, which
            // addVersionChange turns into a null previous version.
            FileVersion firstVersion = pathVersions.getVersions().getFirst();
            if (!fileVersionMap.containsKey(firstVersion)) {
                addVersionChange(node, isTrash, firstVersion.getInodeNumber(), firstVersion.getVersion(), 0L, events);
            }
            saveRollbackEvents(node, events);
        } catch (UserErrorWithCauseAndDetail e) {
            Loggers.systemLogger.error("I/O error", e);
        }
    }

    /**
     * Adds the event to the caller's set without saving it. For trash nodes, the inode is first
     * converted with TrashInodes.toTrashInode. The flag only shows in the log whether the
     * timestamp had to be bumped.
     */
    private static void addVersionChange(FileNode node, boolean isTrash, long newInode, long newVersion, long oldVersion, NavigableSet<Event> events) {
        boolean wasNewInodeIncremented = false;
        if (isTrash) {
            newInode = TrashInodes.toTrashInode(newInode);
        }
        long now = System.currentTimeMillis();
        var versioningEvent = new VersioningEvent(now, newInode, newVersion, oldVersion == 0L ? null : oldVersion);
        while (!events.add(versioningEvent)) {
            versioningEvent.incrementTimestamp();  // adjust timestamp to avoid collision
            wasNewInodeIncremented = true;
        }
        Loggers.systemLogger.debug("Register rollback event - node name={} | inode={} | path={} - previous version change info - inode={} | version={} | wasIncremented={}",
                node.getName(), node.getInode(), node.getPath(), newInode, newVersion, wasNewInodeIncremented);
    }

    /**
     * Reads the node's versioning events into a map from VersionInfo to timestamp; if the
     * attribute cannot be read, an empty map is returned instead.
     */
    public static Map<VersionInfo, Long> collectVersionMap(FileNode node) {
        NavigableSet<Event> events;
        try {
            events = getRollbackEvents(node);
        } catch (UserErrorWithCauseAndDetail e) {
            return new HashMap<>();
        }
        Map<VersionInfo, Long> fileVersionMap = new HashMap<>();
        for (Event event : events) {
            if (event instanceof VersioningEvent vEvent) {
                var versionInfo = new VersionInfo(TrashInodes.fromTrashInode(vEvent.getPreviousVersion()), vEvent.getVersion());
                // When a key repeats, the larger timestamp wins; for example, timestamps 100 and
                // 250 for one key leave 250.
                fileVersionMap.merge(versionInfo, vEvent.getTimestamp(), Math::max);
            }
        }
        return fileVersionMap;
    }

    /**
     * Returns true if anything was removed. The save happens only in that case, and a read failure
     * returns false.
     */
    public static boolean pruneRollbackEvents(FileNode node, long minTimestamp, Map<Long, List<Long>> fileVersionMap) {
        boolean wasPruned = false;
        try {
            NavigableSet<Event> events = getRollbackEvents(node);
            if (!events.isEmpty()) {
                // lower finds the greatest event strictly before a placeholder built from
                // minTimestamp.
                Event floor = events.lower(new PlaceholderEvent(minTimestamp));
                if (floor != null) {
                    // Everything before that event is cleared through the head-set view, which
                    // changes the set itself, while the event is kept. Example: with events
                    // ordered 10, 20, 30 and the placeholder falling between 20 and 30, only 10 is
                    // removed.
                    SortedSet<Event> headSet = events.headSet(floor, false);
                    if (!headSet.isEmpty()) {
                        headSet.clear();
                        wasPruned = true;
                    }
                }
                // Events on the listed versions are removed even when no old events were cleared.
                if (!fileVersionMap.isEmpty()) {
                    boolean prunedVersionEvents = removeVersionEvents(events, fileVersionMap);
                    if (!wasPruned) {
                        wasPruned = prunedVersionEvents;
                    }
                }
                if (wasPruned) {
                    saveRollbackEvents(node, events);
                }
            }
        } catch (UserErrorWithCauseAndDetail e) {
            Loggers.systemLogger.error("I/O error", e);
        }
        return wasPruned;
    }

    /**
     * Removes the VersioningEvent entries whose inode maps to a list that contains their version.
     */
    private static boolean removeVersionEvents(NavigableSet<Event> events, Map<Long, List<Long>> prunedInodeFragmentMap) {
        boolean hasRemovedAny = false;
        // The explicit iterator lets events be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<Event> it = events.iterator();
        while (it.hasNext()) {
            Event event = it.next();
            if (event.getType() == EventType.VERSIONING) {
                VersioningEvent vEvent = (VersioningEvent) event;
                long pvInode = TrashInodes.fromTrashInode(vEvent.getPreviousVersion());
                List<Long> pvChildren = prunedInodeFragmentMap.get(pvInode);
                // Example: with the map {7 -> [2, 3]}, an event whose previous value maps to inode
                // 7 is removed when its version is 3 and kept when it is 4.
                if (pvChildren != null && pvChildren.contains(vEvent.getVersion())) {
                    it.remove();
                    hasRemovedAny = true;
                }
            }
        }
        return hasRemovedAny;
    }

    /**
     * Same removal as inside pruneRollbackEvents but without any age cutoff; the node is saved
     * only if at least one event was removed.
     */
    public static void pruneVersionEvents(FileNode node, Map<Long, List<Long>> oldInodeFragmentMap) {
        try {
            NavigableSet<Event> events = getRollbackEvents(node);
            boolean hasRemove = removeVersionEvents(events, oldInodeFragmentMap);
            if (hasRemove) {
                saveRollbackEvents(node, events);
            }
        } catch (UserErrorWithCauseAndDetail e) {
            Loggers.systemLogger.error("I/O error", e);
        }
    }

    /**
     * A node without the attribute yields a new, empty, mutable set.
     */
    public static NavigableSet<Event> getRollbackEvents(FileNode node) throws UserErrorWithCauseAndDetail {
        byte[] data = node.getXAttrs().get(ZalnetiaXAttrs.ROLLBACK_INFO.getKey());
        return data != null ? deserialize(data) : new TreeSet<>();
    }

    public static void saveRollbackEvents(FileNode node, NavigableSet<Event> events) throws UserErrorWithCauseAndDetail {
        setRollbackXAttr(node, serialize(events), true);
    }

    public static void setRollbackXAttr(FileNode node, byte[] zalnetiaXAttr, boolean forceUpdate) {
        node.setXAttr(ZalnetiaXAttrs.ROLLBACK_INFO.getKey(), zalnetiaXAttr, forceUpdate);
    }

    /**
     * Returns null when either node has no events; otherwise it returns whatever computeDiff
     * produces.
     */
    public static byte[] diffRollbackEvents(FileNode origin, FileNode target, boolean targetAdded, long since) throws UserErrorWithCauseAndDetail {
        byte[] data = null;
        NavigableSet<Event> targetEvents = getRollbackEvents(target);
        if (targetEvents != null && !targetEvents.isEmpty()) {
            NavigableSet<Event> originEvents = getRollbackEvents(origin);
            if (originEvents != null && !originEvents.isEmpty()) {
                data = computeDiff(targetEvents, originEvents, targetAdded, since);
            }
        }
        return data;
    }

    /**
     * Returns null when both histories end with an equal newest event, or when no events are
     * collected.
     */
    private static byte[] computeDiff(NavigableSet<Event> targetEvents, NavigableSet<Event> originEvents, boolean targetAdded, long since) throws UserErrorWithCauseAndDetail {
        byte[] diff = null;
        if (!targetEvents.last().equals(originEvents.last())) {
            Event commonEvent = null;
            // Walks origin from its newest event, so commonEvent is the newest event that target
            // also holds.
            for (Event otherEvent : originEvents.descendingSet()) {
                if (targetEvents.contains(otherEvent)) {
                    commonEvent = otherEvent;
                    break;  // stop on the first common event
                }
            }
            NavigableSet<Event> diffEvents;
            if (commonEvent == null) {
                // With nothing in common, both full histories go into collectDiff and no shared
                // prefix is copied.
                diffEvents = new TreeSet<>();
            } else {
                // Target's events up to and including the common one are kept as they are, and
                // both histories are then cut to the events after it.
                diffEvents = new TreeSet<>(targetEvents.headSet(commonEvent, true));  // copy common history
                // keep only the events after the common one
                targetEvents = targetEvents.tailSet(commonEvent, false);
                originEvents = originEvents.tailSet(commonEvent, false);
            }
            collectDiff(targetEvents, originEvents, diffEvents, targetAdded, since);
            if (!diffEvents.isEmpty()) {
                diff = serialize(diffEvents);
            }
        }
        return diff;
    }

    /**
     * Target events older than since are skipped. A versioning event from either side is always
     * kept. Other events come from target when targetAdded is true and from origin when it is
     * false. Origin events are not filtered by since. Adding the same event twice leaves the set
     * unchanged.
     */
    private static void collectDiff(NavigableSet<Event> targetEvents, NavigableSet<Event> originEvents,
                                    NavigableSet<Event> diffEvents, boolean targetAdded, long since) {
        for (Event targetEvent : targetEvents) {
            if (targetEvent.getTimestamp() < since) {
                continue;  // too far in the past
            }
            if (targetEvent.getType() == EventType.VERSIONING) {
                diffEvents.add(targetEvent);
            }
            if (targetAdded) {
                diffEvents.add(targetEvent);
            }
        }
        for (Event originEvent : originEvents) {
            if (originEvent.getType() == EventType.VERSIONING) {
                diffEvents.add(originEvent);
            }
            if (!targetAdded) {
                diffEvents.add(originEvent);
            }
        }
    }

    /**
     * All of origin's extended attributes are handed to terminus, not only the rollback one. With
     * overwrite, the rollback attribute is then removed from terminus.
     */
    public static void moveRollbackInfo(FileNode origin, FileNode terminus, boolean overwrite) {
        terminus.setXAttrs(origin.getXAttrs(), false);
        if (overwrite) {
            clearRollbackInfo(terminus);
        }
    }

    public static void clearRollbackInfo(FileNode node) {
        node.removeXAttr(ZalnetiaXAttrs.ROLLBACK_INFO.getKey());
    }
}
