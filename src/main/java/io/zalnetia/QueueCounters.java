/*
 * Tracks three running totals (a queue size, a platform size and an optional block count) that are
 * updated lazily. Callers record additions and removals into delta counters, and a snapshot call
 * folds those deltas into the stored total. Removals lag by one snapshot: each snapshot subtracts
 * the removals captured at the previous one and parks the current ones for the next. Queue and
 * platform totals receive the same size deltas but are snapshotted independently. Block tracking
 * is active only while blockCount is non-null, and all twelve fields are serialized under keys "1"
 * to "12", so pending deltas survive a round trip.
 */
package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import io.zalnetia.common.Loggers;

public class QueueCounters {
    /**
     * Stored queue total as of the last snapshot; reads between snapshots do not include pending
     * deltas.
     */
    private long queueSize;
    private long queueAdded;
    private long queueRemoved;
    private long queueRemovedSnapshot;
    private long platformSize;
    private long platformAdded;
    private long platformRemoved;
    private long platformRemovedSnapshot;
    /**
     * Null means block tracking is off; the block methods then ignore input and snapshotBlocks
     * returns 0.
     */
    private Integer blockCount;
    private int blocksAdded;
    private int blocksRemoved;
    private int blocksRemovedSnapshot;

    public QueueCounters(boolean trackBlocks) {
        this.queueSize = 0;
        this.queueAdded = 0;
        this.queueRemoved = 0;
        this.queueRemovedSnapshot = 0;
        this.platformSize = 0;
        this.platformAdded = 0;
        this.platformRemoved = 0;
        this.platformRemovedSnapshot = 0;
        // Passing false leaves blockCount null, disabling block tracking until setBlockCount is
        // called.
        this.blockCount = trackBlocks ? 0 : null;
        this.blocksAdded = 0;
        this.blocksRemoved = 0;
        this.blocksRemovedSnapshot = 0;
    }

    @JsonCreator
    public QueueCounters(@JsonProperty("1") long queueSize,
                         @JsonProperty("2") long queueAdded,
                         @JsonProperty("3") long queueRemoved,
                         @JsonProperty("4") long queueRemovedSnapshot,
                         @JsonProperty("5") long platformSize,
                         @JsonProperty("6") long platformAdded,
                         @JsonProperty("7") long platformRemoved,
                         @JsonProperty("8") long platformRemovedSnapshot,
                         @JsonProperty("9") Integer blockCount,
                         @JsonProperty("10") int blocksAdded,
                         @JsonProperty("11") int blocksRemoved,
                         @JsonProperty("12") int blocksRemovedSnapshot) {
        this.queueSize = queueSize;
        this.queueAdded = queueAdded;
        this.queueRemoved = queueRemoved;
        this.queueRemovedSnapshot = queueRemovedSnapshot;
        this.platformSize = platformSize;
        this.platformAdded = platformAdded;
        this.platformRemoved = platformRemoved;
        this.platformRemovedSnapshot = platformRemovedSnapshot;
        this.blockCount = blockCount;
        this.blocksAdded = blocksAdded;
        this.blocksRemoved = blocksRemoved;
        this.blocksRemovedSnapshot = blocksRemovedSnapshot;
    }

    @JsonProperty("1")
    public long getQueueSize() {
        return queueSize;
    }

    @JsonProperty("2")
    public long getQueueAdded() {
        return queueAdded;
    }

    @JsonProperty("3")
    public long getQueueRemoved() {
        return queueRemoved;
    }

    @JsonProperty("4")
    public long getQueueRemovedSnapshot() {
        return queueRemovedSnapshot;
    }

    @JsonProperty("5")
    public long getPlatformSize() {
        return platformSize;
    }

    @JsonProperty("6")
    public long getPlatformAdded() {
        return platformAdded;
    }

    @JsonProperty("7")
    public long getPlatformRemoved() {
        return platformRemoved;
    }

    @JsonProperty("8")
    public long getPlatformRemovedSnapshot() {
        return platformRemovedSnapshot;
    }

    @JsonProperty("9")
    public Integer getBlockCount() {
        return blockCount;
    }

    @JsonProperty("10")
    public int getBlocksAdded() {
        return blocksAdded;
    }

    @JsonProperty("11")
    public int getBlocksRemoved() {
        return blocksRemoved;
    }

    @JsonProperty("12")
    public int getBlocksRemovedSnapshot() {
        return blocksRemovedSnapshot;
    }

    @JsonIgnore
    public boolean isBlockCountUnset() {
        return this.blockCount == null;
    }

    @JsonIgnore
    public void addQueuedSize(long size) {
        this.queueAdded += size;
        this.platformAdded += size;
    }

    @JsonIgnore
    public void removeQueuedSize(long size) {
        this.queueRemoved += size;
        this.platformRemoved += size;
    }

    @JsonIgnore
    public long snapshotQueue(boolean origin) {
        return !origin ? getQueueSize() : computeQueueSnapshot();
    }

    @JsonIgnore
    private long computeQueueSnapshot() {
        // Worked example: size 100, added 30, removed 20 and removedSnapshot 5 give total 30 + 100
        // - 5 = 125, after which added is 0, removedSnapshot is 20 and removed is 0. A second
        // snapshot with no new activity yields 0 + 125 - 20 = 105.
        long queueAdded = takeQueueAdded();
        long queuedSize = getQueueSize();
        long queueRemovedSnapshot = takeQueueRemovedSnapshot();
        long total = queueAdded + queuedSize - queueRemovedSnapshot;
        setQueueSize(total);
        Loggers.systemLogger.debug("Deployment total snapshot = {} = {} + {} - {}", total, queueAdded, queuedSize, queueRemovedSnapshot);
        return total;
    }

    @JsonIgnore
    private void setQueueSize(long value) {
        // A negative total is logged and stored as 0, so the shortfall is discarded rather than
        // carried into later snapshots.
        if (value < 0) {
            Loggers.systemLogger.error("Negative queue size on reset!");
            value = 0;
        }
        this.queueSize = value;
    }

    @JsonIgnore
    private long takeQueueAdded() {
        long value = this.queueAdded;
        this.queueAdded = 0;
        return value;
    }

    @JsonIgnore
    private long takeQueueRemovedSnapshot() {
        long value = this.queueRemovedSnapshot;
        // Moving the current removals into the snapshot slot is what delays each batch of removals
        // by one snapshot.
        this.queueRemovedSnapshot = this.queueRemoved;
        this.queueRemoved = 0;
        return value;
    }

    @JsonIgnore
    public void setBlockCount(int value) {
        if (value < 0) {
            Loggers.systemLogger.error("Negative num of blocks on reset for platform!");
            value = 0;
        }
        this.blockCount = value;
    }

    @JsonIgnore
    public void incrementBlocksAdded() {
        if (this.blockCount == null) {
            return;
        }
        this.blocksAdded++;
    }

    @JsonIgnore
    public void addBlocksRemoved(int value) {
        if (this.blockCount == null) {
            return;
        }
        this.blocksRemoved += value;
    }

    @JsonIgnore
    public long snapshotPlatform() {
        long added = takePlatformAdded();
        long size = this.platformSize;
        long removedSnapshot = takePlatformRemovedSnapshot();
        long total = added + size - removedSnapshot;
        setPlatformSize(total);
        Loggers.systemLogger.debug("Platform total snapshot = {} = {} + {} - {}", total, added, size, removedSnapshot);
        return total;
    }

    @JsonIgnore
    private long takePlatformAdded() {
        long value = this.platformAdded;
        this.platformAdded = 0;
        return value;
    }

    @JsonIgnore
    private long takePlatformRemovedSnapshot() {
        long value = this.platformRemovedSnapshot;
        this.platformRemovedSnapshot = this.platformRemoved;
        this.platformRemoved = 0;
        return value;
    }

    @JsonIgnore
    private void setPlatformSize(long value) {
        if (value < 0) {
            Loggers.systemLogger.error("Negative queue size on reset for platform!");
            value = 0;
        }
        this.platformSize = value;
    }

    @JsonIgnore
    public int snapshotBlocks() {
        if (this.blockCount == null) {
            return 0;
        }
        int added = takeBlocksAdded();
        int count = this.blockCount;
        int removedSnapshot = takeBlocksRemovedSnapshot();
        // Example: count 10, added 2 and removedSnapshot 3 give 9, while removals recorded since
        // the last snapshot wait for the next one.
        int total = added + count - removedSnapshot;
        setBlockCount(total);
        Loggers.systemLogger.debug("Platform total numOfBlocks snapshot = {} = {} + {} - {}", total, added, count, removedSnapshot);
        return total;
    }

    @JsonIgnore
    private int takeBlocksAdded() {
        int value = this.blocksAdded;
        this.blocksAdded = 0;
        return value;
    }

    @JsonIgnore
    private int takeBlocksRemovedSnapshot() {
        int value = this.blocksRemovedSnapshot;
        this.blocksRemovedSnapshot = this.blocksRemoved;
        this.blocksRemoved = 0;
        return value;
    }
}
