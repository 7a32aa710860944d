/*
 * Hands dirty cache pages to four background flush threads that write them out. The monitor of
 * queue guards both the pending deque and the inProgress list. A key moves from the deque to
 * inProgress in take, and leaves inProgress in complete or remove. While a page is queued for
 * flushing it is taken off the shared LRU list, and complete puts it back.
 */
package io.zalnetia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import io.zalnetia.core.storageService.cache.BlockSyncKey;
import io.zalnetia.core.storageService.cache.MemoryCacheIo;

public class FlushQueue {
	private KeyedDeque<String> queue;
	private boolean shutdown;
	private List<String> inProgress;
	private FlushThread[] flushThreads;
	
	public FlushQueue() {
		queue = new KeyedDeque<String>();
		shutdown = false;
		inProgress = new ArrayList<String>();
		// Constructing a queue starts four threads at once, and each one blocks in take until work
		// arrives.
		flushThreads = new FlushThread[4];
		for (int i=0; i<flushThreads.length; i++) {
			flushThreads[i] = new FlushThread(this);
			flushThreads[i].start();
		}
	}
	
	public void enqueue(BlockSyncKey key) {
		synchronized(queue) {
			if (!queue.containsEntry(key)) {
				// A key already queued is not added twice; a newly queued page leaves the LRU list
				// while it waits.
				MemoryCacheIo.lruList.remove(key);
				queue.addLast(key);
			}
			queue.notify();
		}
	}
	
	public void remove(String keyBuilt) {
		synchronized(queue) {
			if (keyBuilt != null) {
				queue.removeByKey(keyBuilt);
				inProgress.remove(keyBuilt);
			}
		}
	}
	
	/**
	 * Blocks until a full page is available. It returns null only after shutdown, which tells a
	 * flush thread to stop. An interrupt during the wait is swallowed and the loop checks again.
	 */
	public BlockSyncKey take() {
		while (!shutdown) {
			synchronized(queue) {
				BlockSyncKey key = takeNextPage();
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
	
	// Only full pages of 131072 bytes that are not already being flushed are taken
	private BlockSyncKey takeNextPage() {
		synchronized(queue) {
			Iterator<Keyed<String>> queueIterator = queue.iterator();
			while (queueIterator.hasNext()) {
				BlockSyncKey key = (BlockSyncKey)queueIterator.next();
				// Example: for a 300000-byte block, page 1 gives min(131072, 300000 - 131072 =
				// 168928) = 131072 and is taken; page 2 gives 300000 - 262144 = 37856 and stays
				// queued.
				int length = Math.min(131072, key.getBlock().getBlockSize() - (key.getIndex() * 131072));
				String keyBuilt = key.getKey();
				if (!inProgress.contains(keyBuilt) && length == 131072) {
					return (BlockSyncKey)queue.removeByKey(keyBuilt);
				}
			}
		}
		return null;
	}
	
	public void complete(BlockSyncKey key) {
		synchronized (queue) {
			inProgress.remove(key.buildKey());
			MemoryCacheIo.lruList.add(key);
			queue.notify();
		}
	}
	
	public boolean isQueued(BlockSyncKey key) {
		synchronized(queue) {
			return queue.containsEntry(key);
		}
	}
	
	/**
	 * isPending covers both queued and in-flight keys, while isQueued and isInProgress each check
	 * only one of these.
	 */
	public boolean isPending(BlockSyncKey key) {
		synchronized (queue) {
			return queue.containsEntry(key) || inProgress.contains(key.buildKey());
		}
	}
	
	public boolean isInProgress(BlockSyncKey key) {
		synchronized (queue) {
			return inProgress.contains(key.buildKey());
		}
	}
	
	public int size() {
		return queue.size();
	}
	
	public void signal() {
		synchronized(queue) {
			queue.notify();
		}
	}
	
	public void clearIfEmpty() {
		synchronized(queue) {
			if (queue.size() == 0) {
				System.out.println ("########################### CLEARING QUEUE -- DANGER");
				queue.clear();
			}
			queue.notify();
		}
	}
	
	public void shutdown() {
		
		synchronized(queue) {
			queue.clear();
			shutdown = true;
			// notifyAll wakes every waiting thread, so each one sees shutdown and returns null.
			queue.notifyAll();
		}
	}
}
