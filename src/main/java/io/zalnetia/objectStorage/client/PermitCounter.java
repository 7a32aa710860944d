package io.zalnetia.objectStorage.client;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A counter that never drops below zero; a negative starting count becomes 0.
 */
public final class PermitCounter {

    private final AtomicInteger count;

    public PermitCounter(int initialCount) {
        this.count = new AtomicInteger(Math.max(0, initialCount));
    }

    public int getCount() {
        return count.get();
    }

    /**
     * True only if a permit remains after taking one: starting from 2, calls return true, then
     * false.
     */
    /**
     * The current retry number, the same value as getCount: operations are created with it and
     * only a timeout scheduled under the current number fires.
     */
    public int getAttempt() {
        return getCount();
    }

    public int getIndex() {
        return getCount();
    }

    public boolean tryAcquire() {
        return count.updateAndGet(PermitCounter::decrementToZero) > 0;
    }

    private static int decrementToZero(int val) {
        return val > 0 ? val - 1 : 0;
    }

    @Override
    public String toString() {
        return String.valueOf(getCount());
    }
}
