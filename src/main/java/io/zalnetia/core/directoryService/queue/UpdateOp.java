package io.zalnetia.core.directoryService.queue;

/**
 * Operations for the UpdateQueue
 */
public enum UpdateOp {
	READ,
	WRITE,
	/**
	 * END and GC bypass UpdateQueue's path deduplication and active-path tracking.
	 */
	END,
	GC
}
