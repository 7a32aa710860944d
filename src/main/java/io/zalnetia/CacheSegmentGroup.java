/*
 * Groups cached blocks under a name, secret key and version, and keeps a running sum of their
 * block sizes as blocks are added.
 */
package io.zalnetia;

import io.zalnetia.core.storageService.cache.CachedBlock;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

public class CacheSegmentGroup {
    private final String name;
    private final List<CachedBlock> segments;
    /**
     * Starts at 0 and holds the sum of getBlockSize over every block passed to addSegment.
     */
    private int totalSize;
    private final SecretKey key;
    private final short version;

    public CacheSegmentGroup(String name, SecretKey key, short version) {
        this.name = name;
        this.segments = new ArrayList<>();
        this.key = key;
        this.version = version;
        this.totalSize = 0;
    }

    public List<CachedBlock> getSegments() {
        return segments;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public SecretKey getKey() {
        return key;
    }

    public short getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    /**
     * The total grows only here, so blocks added straight to the list returned by getSegments are
     * not counted in getTotalSize.
     */
    public void addSegment(CachedBlock segment) {
        segments.add(segment);
        totalSize += segment.getBlockSize();
    }

    public boolean hasSegments() {
        return segments.isEmpty() != true;
    }
}
