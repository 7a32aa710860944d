/*
 * Worker loop that takes pages from a FlushQueue and writes them to their cache location, stopping
 * once take returns null after shutdown.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.storageService.cache.BlockSyncKey;
import io.zalnetia.core.storageService.cache.CacheOperations;
import io.zalnetia.core.storageService.cache.location.CacheLocation;

public class FlushThread extends Thread {
	private final FlushQueue queue;
	private boolean stopped;
	
	
	public FlushThread(FlushQueue queue) {
		this.queue = queue;
		this.stopped = false;
	}
	
	@Override
	public void run() {
		super.setName("FlushPageThread-"+currentThread().threadId());
		
		while (!stopped) {
			BlockSyncKey key = queue.take();
			if (key == null) {
				stopped = true;
				continue;
			}
			synchronized(key.syncKey) {
				// The key's sync lock is held, and isInProgress is checked again because
				// FlushQueue.remove may have dropped the key since take; in that case the page is
				// neither written nor completed.
				if (queue.isInProgress(key)) {
					byte[] data = key.getData();
					CacheLocation location = key.getBlockLocation();
					if (data != null && location != null) {
						try { 
							CacheOperations.writeRangeCounted(key.getBlock().getCacheContext(), key.getBlock().getKey(), location, key.getBlock().getUsageCount(), key.getIndex(), data, key.getBlock().isEncrypted());
						} catch (Exception ex) {
							Loggers.systemLogger.error("ERROR FLUSHING PAGE == blockId: " + key.getBlock().getKey()+", pageNumber: "+key.getIndex(), ex);
							// A failed write puts the key back on the queue and skips complete.
							queue.enqueue(key);
							continue;
						}
					}
					else {
						Loggers.systemLogger.debug("BACKGROUND ==== PAGE IS NULL; CANNOT BE FLUSHED = " + key.getBlock().getKey()+", pageNumber: "+key.getIndex());
					}
					// This is reached also when data or location is null, so such pages are
					// released without a write.
					queue.complete(key);
				}
			}
		}
	}
}
