/*
 * Records a current position and a history of values that drops immediate repeats, and draws fresh
 * numbers from a counter supplied by the caller.
 */
package io.zalnetia;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SequenceTracker {
    private int current;
    private final AtomicInteger counter;

    private final List<Integer> history;

    public SequenceTracker(AtomicInteger counter) {
        this.counter = counter;
        this.current = 0;
        this.history = new ArrayList<>();
    }

    public int getCurrent() {
        return current;
    }

    public void update(int current, int value) {
        this.current = current;
        // Example: updates with values 3, 3, 5, 3 leave history [3, 5, 3]; current is overwritten
        // every time.
        if (history.isEmpty() || history.getLast() != value) {
            history.add(value);
        }
    }

    public int nextValue() {
        return this.counter.getAndIncrement();
    }

    /**
     * Throws NoSuchElementException before the first update.
     */
    public int getLastRecorded() {
        return this.history.getLast();
    }

    public List<Integer> getHistory() {
        return history;
    }
}
