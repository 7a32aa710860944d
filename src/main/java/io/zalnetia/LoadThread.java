/*
 * Worker loop that reads a missing page from its cache location into memory and registers it in
 * the shared LRU list. Every taken key ends with complete, so its in-progress marker is cleared
 * whether or not the read worked.
 */
package io.zalnetia;

import java.io.IOException;

import io.zalnetia.core.storageService.cache.BlockSyncKey;
import io.zalnetia.core.storageService.cache.CacheOperations;
import io.zalnetia.core.storageService.cache.MemoryCacheIo;
import io.zalnetia.core.storageService.cache.location.CacheLocation;

public class LoadThread extends Thread {
	private final LoadQueue queue;
	private boolean stopped;
	
	
	public LoadThread(LoadQueue queue) {
		this.queue = queue;
		this.stopped = false;
	}
	
	@Override
	public void run() {
		
		this.setName("LoadPageThread-"+currentThread().threadId());
		while(!stopped) {
			BlockSyncKey key = queue.take();
			if (key == null) {
				stopped = true;
				continue;
			}
			// Two locks are taken in a fixed order: first the interned string built from the block
			// key, page index and a suffix, then the key's sync object.
			synchronized((key.getBlock().getKey() + key.getIndex() + "MEMORYCACHE").intern()) {
				synchronized(key.syncKey) {
					CacheLocation location = key.getBlockLocation();
					// A page that already holds data is not read again.
					if (key.getData() == null) {
						if (location != null) {
							try {
								byte[] page = CacheOperations.readRange(key.getBlock().getCacheContext(), key.getBlock().getKey(), location, (int)location.getLength(), key.getIndex(), key.getBlock().isEncrypted());
								// The page is kept only while lruList is non-empty or flushQueue is
								// under 2028. If keeping it pushes lruList past 2028, one entry is
								// taken off.
								if (MemoryCacheIo.lruList.size() > 0 || MemoryCacheIo.flushQueue.size() < 2028) {
									key.setData(page);
									MemoryCacheIo.lruList.add(key);
									if (MemoryCacheIo.lruList.size() > 2028) {
										MemoryCacheIo.lruList.evictFirst();
									}
								}
								else {
									key.setData(null);
								}
							} catch (IOException e) {
							} catch (RuntimeException re) {}
						}
					}
					queue.complete(key.buildKey());
				}
			}
		}
	}
}
