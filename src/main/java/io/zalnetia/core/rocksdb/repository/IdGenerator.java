package io.zalnetia.core.rocksdb.repository;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out strictly increasing ids that follow the wall clock in milliseconds: each id is the
 * current time, or one more than the previous id when the clock has not moved on. Ids therefore
 * stay unique across restarts and read as creation times.
 */
public class IdGenerator {
	private final AtomicLong last = new AtomicLong();

	public long next() {
		return last.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis()));
	}

	public long nextId() {
		return next();
	}
}
