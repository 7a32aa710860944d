/*
 * Feeds page-load requests to eight background load threads. As in FlushQueue, the monitor of
 * queue guards the deque and the inProgress list. Any queued key that is not already loading may
 * be taken, with no page-size filter, and LRU handling is left to the threads.
 */
package io.zalnetia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import io.zalnetia.core.storageService.cache.BlockSyncKey;

public class LoadQueue {
	private KeyedDeque<String> queue;
	private boolean shutdown;
	private List<String> inProgress;
	private LoadThread[] loadThreads;
	
	public LoadQueue() {
		queue = new KeyedDeque<String>();
		shutdown = false;
		inProgress = new ArrayList<String>();
		loadThreads = new LoadThread[8];
		for (int i=0; i<loadThreads.length; i++) {
			loadThreads[i] = new LoadThread(this);
			loadThreads[i].start();
		}
	}
	
	public void enqueue(BlockSyncKey key) {
		synchronized(queue) {
			if (!queue.containsEntry(key)) {
				queue.addLast(key);
			}
			queue.notify();
		}
	}
	
	public void remove(String keyBuilt) {
		synchronized(queue) {
			if (keyBuilt != null) {
				// Only a queued entry is dropped; a key already taken stays in inProgress until
				// complete.
				queue.removeByKey(keyBuilt);
			}
		}
	}
	
	public BlockSyncKey take() {
		while (!shutdown) {
			synchronized(queue) {
				BlockSyncKey key = takeNextOpenSlot();
				if (key == null) {
					try {
						if (!shutdown)
							queue.wait();
					} catch (InterruptedException e) {
					}
				}
				else {
					inProgress.add(key.buildKey());
					return key;
				}
			}
		}
		return null;
	}
	
	private BlockSyncKey takeNextOpenSlot() {
		synchronized(queue) {
			Iterator<Keyed<String>> queueIterator = queue.iterator();
			while (queueIterator.hasNext()) {
				Keyed<String> next = queueIterator.next();
				String keyBuilt = next.getKey();
				// Skipping keys already in progress keeps two threads from loading the same page
				// at once, and the duplicate waits in the deque.
				if (!inProgress.contains(keyBuilt)) {
					return (BlockSyncKey)queue.removeByKey(keyBuilt);
				}
			}
		}
		return null;
	}
	
	/**
	 * Takes the built key string, the same form that take stores in inProgress.
	 */
	public void complete(String key) {
		synchronized (queue) {
			inProgress.remove(key);
			queue.notify();
		}
	}
	
	public boolean isPending(BlockSyncKey key) {
		synchronized (queue) {
			return queue.containsEntry(key) || inProgress.contains(key.buildKey());
		}
	}
	
	public void signal() {
		synchronized(queue) {
			queue.notify();
		}
	}
	
	public void clearIfEmpty() {
		synchronized(queue) {
			if (queue.size() == 0) {
				queue.clear();
				// When the deque is empty, the in-progress markers are cleared as well.
				inProgress.clear();
			}
			queue.notify();
		}
	}
	
	public int size() {
		return queue.size();
	}
	
	public void shutdown() {
		synchronized(queue) {
			queue.clear();
			shutdown = true;
			queue.notifyAll();
		}
	}
}
