/*
 * Keyed deque of clean in-memory pages in which every method locks the deque, entries are unique
 * by key, and new entries go to the tail.
 */
package io.zalnetia;

import java.util.Iterator;

import io.zalnetia.core.storageService.cache.BlockSyncKey;

public class NonDirtyQueue {
	private KeyedDeque<String> queue;

	public NonDirtyQueue() {
		queue = new KeyedDeque<String>();
	}

	public void add(BlockSyncKey key) {
		synchronized (queue) {
			if (!queue.containsEntry(key)) {
				queue.addLast(key);
			}
		}
	}
	
	/**
	 * Frees memory by setting the data of the entry returned by getKey to null.
	 */
	public void evictFirst() {
		synchronized(queue) {
			Keyed<String> firstEntry = queue.getKey();
			BlockSyncKey key = (BlockSyncKey)firstEntry;
			if (key != null) {
				key.setData(null);
			}
		}
	}

	public void removeIfPresent(BlockSyncKey key) {
		synchronized (queue) {
			// A key that is present is taken out and appended again, which moves it to the tail;
			// an absent key stays absent.
			Keyed<String> removed = queue.removeByKey(key.buildKey());
			if (removed != null) {
				queue.addLast(key);
			}
		}
	}

	public boolean contains(BlockSyncKey key) {
		synchronized (queue) {
			return queue.containsEntry(key);
		}
	}

	public int size() {
		synchronized (queue) {
			return queue.size();
		}
	}

	public void remove(BlockSyncKey key) {
		synchronized (queue) {
			if (key == null) {
				return;
			}
			queue.removeByKey(key.buildKey());
		}
	}

	public void signal() {
		synchronized (queue) {
			if (queue.size() == 0) {
				// An empty deque is cleared before waiting threads are notified.
				queue.clear();
			}
			queue.notify();
		}
	}

	/**
	 * Counts entries by walking the deque under the lock, then prints the count after releasing
	 * it.
	 */
	public void printSize() {

		Keyed<String> nextFirst = null;
		int size = 0;
		synchronized (queue) {
			Iterator<Keyed<String>> nextFirsts = queue.iterator();
			while (nextFirsts.hasNext()) {
				nextFirst = nextFirsts.next();
				size++;
			}
		}
		System.out.println("NON DIRTY QUEUE SIZE = " + size);
	}
}
