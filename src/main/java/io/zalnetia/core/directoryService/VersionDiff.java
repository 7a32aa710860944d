/*
 * Holds, under one name, maps of segments keyed by an id in two groups, added and removed. Putting
 * an id that already exists replaces its map, and both getters return the live maps.
 */
package io.zalnetia.core.directoryService;

import io.zalnetia.SegmentKey;
import io.zalnetia.SegmentRecord;

import java.util.HashMap;
import java.util.Map;

public class VersionDiff {

    private final String name;
    private final Map<Long, Map<SegmentKey, SegmentRecord>> added;
    private final Map<Long, Map<SegmentKey, SegmentRecord>> removed;

    public VersionDiff(String name) {
        this.name = name;
        added = new HashMap<>();
        removed = new HashMap<>();
    }

    public String getName() {
        return name;
    }

    public void putAdded(long id, Map<SegmentKey, SegmentRecord> segments) {
        added.put(id, segments);
    }

    public Map<Long, Map<SegmentKey, SegmentRecord>> getAdded() {
        return added;
    }

    public void putRemoved(long id, Map<SegmentKey, SegmentRecord> segments) {
        removed.put(id, segments);
    }

    public Map<Long, Map<SegmentKey, SegmentRecord>> getRemoved() {
        return removed;
    }

}
