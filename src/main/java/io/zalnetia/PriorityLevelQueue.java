package io.zalnetia;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

/**
 * A blocking queue with priority levels: take returns an element of the highest level that holds
 * one, first in first out within a level. A bounded queue blocks put while it is full; add never
 * blocks.
 */
public class PriorityLevelQueue<T> {

    private final TreeMap<Integer, ArrayDeque<T>> levels = new TreeMap<>();
    private final int capacity;
    private final ReentrantLock lock;
    private final Condition notEmpty;
    private final Condition notFull;
    private int count;

    /**
     * An unbounded queue.
     */
    public PriorityLevelQueue(boolean fair) {
        this(Integer.MAX_VALUE, fair);
    }

    public PriorityLevelQueue(int capacity, boolean fair) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        this.capacity = capacity;
        this.lock = new ReentrantLock(fair);
        this.notEmpty = lock.newCondition();
        this.notFull = lock.newCondition();
    }

    /**
     * Waits while the queue is full.
     */
    public void put(T element, int level) throws InterruptedException {
        lock.lockInterruptibly();
        try {
            while (count >= capacity) {
                notFull.await();
            }
            enqueue(element, level);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds without waiting, beyond the capacity if need be.
     */
    public void add(T element, int level) {
        lock.lock();
        try {
            enqueue(element, level);
        } finally {
            lock.unlock();
        }
    }

    public void complete(T element, int level) {
        add(element, level);
    }

    private void enqueue(T element, int level) {
        levels.computeIfAbsent(level, l -> new ArrayDeque<>()).addLast(element);
        count++;
        notEmpty.signal();
    }

    /**
     * Waits for an element and returns one of the highest level.
     */
    public T take() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            while (count == 0) {
                notEmpty.await();
            }
            Map.Entry<Integer, ArrayDeque<T>> top = levels.lastEntry();
            T element = top.getValue().pollFirst();
            if (top.getValue().isEmpty()) {
                levels.remove(top.getKey());
            }
            count--;
            notFull.signal();
            return element;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Moves every element below the level that matches to that level, keeping their order.
     */
    public void raisePriority(int level, Predicate<? super T> matches) {
        lock.lock();
        try {
            var target = levels.computeIfAbsent(level, l -> new ArrayDeque<>());
            for (var entry : levels.headMap(level, false).entrySet()) {
                for (Iterator<T> it = entry.getValue().iterator(); it.hasNext(); ) {
                    T element = it.next();
                    if (matches.test(element)) {
                        it.remove();
                        target.addLast(element);
                    }
                }
            }
            levels.values().removeIf(ArrayDeque::isEmpty);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops the matching elements of every level up to the given one.
     */
    public void removeMatching(int level, Predicate<? super T> matches) {
        lock.lock();
        try {
            for (var queue : levels.headMap(level, true).values()) {
                int before = queue.size();
                queue.removeIf(matches);
                count -= before - queue.size();
            }
            levels.values().removeIf(ArrayDeque::isEmpty);
            notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * True while no element waits: a storage worker then turns to the operations submitted from
     * outside, and takes from this queue once it holds work.
     */
    public boolean hasPending() {
        return size() == 0;
    }

    public int size() {
        lock.lock();
        try {
            return count;
        } finally {
            lock.unlock();
        }
    }
}
