/*
 * Orders queued items by rank, highest first, then by creation order, using a sequence drawn from
 * a counter shared by all instances. Equality and hashing use only that sequence, so two items
 * with the same position and rank stay distinct. Position plays no part in ordering or equality.
 */
package io.zalnetia.core.storageService.cache;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicLong;

public class PrioritizedItem implements Comparable {
    private static final AtomicLong nextSequence = new AtomicLong(0);
    private final long position;
    private final int rank;
    private final long sequence;

    public PrioritizedItem(long position, int rank) {
        this.position = position;
        this.rank = rank;
        this.sequence = nextSequence.getAndIncrement();
    }

    public long getPosition() {
        return position;
    }

    public int getRank() {
        return this.rank;
    }

    private long getSequence() {
        return this.sequence;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(sequence);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PrioritizedItem) {
            return this.sequence == ((PrioritizedItem) obj).sequence;
        }
        return false;
    }

    /**
     * Example: rank 5 sorts before rank 3 whatever the sequences; two rank 3 items with sequences
     * 2 and 7 sort 2 first. Returns 0 only when the sequences match.
     */
    public int compareWith(PrioritizedItem other) {
        return Comparator.comparingInt(PrioritizedItem::getRank)
                .reversed()
                .thenComparingLong(PrioritizedItem::getSequence)
                .compare(this, other);

    }


    @Override
    public int compareTo(Object other) {
        // Raw Comparable, so a non-PrioritizedItem argument throws ClassCastException.
        return this.compareWith((PrioritizedItem) other);
    }
}
