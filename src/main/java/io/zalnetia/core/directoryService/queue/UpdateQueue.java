package io.zalnetia.core.directoryService.queue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A queue where {@link UpdateOp#READ} and {@link UpdateOp#WRITE} elements can co-exist only if their path is different.
 * Paths that are currently being handled are tracked using {@link #activeKeys}.
 * The take method pulls the updates one by one from the queue's {@link #items}
 *
 * @param <E> the type of items representing operations
 */
public class UpdateQueue<E extends DirectoryUpdate> {

	private List<E> items;
	private List<String> activeKeys;
	private boolean closed = false;

	public UpdateQueue() {
		items = new ArrayList<>();
		activeKeys = new ArrayList<>();
	}
	
	/**
	 * Adds operations at the end of the queue.
	 * GC and END operations are always added; any other operation is ignored if its path
	 * is already queued or currently active.
	 * @param op the operation to add
	 */
	public void add(E op) {
		// All queue state, including activeKeys and closed, is guarded by the items monitor, and
		// every wait and notify uses that monitor.
		synchronized (items) {
			if (op.getOp() == UpdateOp.GC || op.getOp() == UpdateOp.END) { // Do not replace END nodes
				items.add(op);
				items.notify();
				return;
			}
            // Does not add the op if its path is already queued or active
            if (!Stream.concat(items.stream().map(DirectoryUpdate::getPath), activeKeys.stream()).anyMatch(s -> s.equals(op.getPath()))) {
				items.add(op);
			}
			items.notify();
		}
	}
	
	/**
	 * Takes an operation if its node path is not currently handled by any other operation
	 * or waits until it is available
	 * @return the taken operation, or null once the queue is closed
	 */
	public E take() {
		synchronized (items) {
			while (!closed) {
				// Scans in FIFO order but skips READ and WRITE entries whose path is active, so a
				// later entry on a free path can be taken first.
				operationsLoop: for (int i = 0; i < items.size(); i++) {
					DirectoryUpdate opToExec = items.get(i);
					if (opToExec.getOp() == UpdateOp.WRITE
							|| opToExec.getOp() == UpdateOp.READ) {
						for (String key: activeKeys) {
							if (key.equals(opToExec.getPath())) {
								continue operationsLoop;
							}
						}
						// The path stays active until release is called with it; until then no
						// other READ or WRITE on that path is taken or even queued.
						activeKeys.add(opToExec.getPath());
					}
					// GC and END are handed out without marking any path active.
					items.remove(i);
					return (E) opToExec;
				}
				try {
					// Woken by add, release or close; an interrupt is swallowed and the loop
					// rescans.
					items.wait();
				} catch (InterruptedException ignored) {
				}
			}
			// Entries still queued at close are never returned.
			return null;
		}
	}
	
	/**
	 * Checks if a path is currently involved in a read/write operation
	 * @param key the directory key
	 * @return true if the path is currently involved in a read/write operation
	 */
	public boolean isBusy(String key) {
		synchronized (items) {
			if (activeKeys.contains(key)) {
				return true;
			}
			// GC and END entries with this path do not make it busy.
			if (items.stream().anyMatch(op -> op.getPath().equals(key)
					&& (op.getOp() == UpdateOp.READ || op.getOp() == UpdateOp.WRITE))) {
				return true;
			}
			return false;
		}
	}
	
	public void release(String key) {
		synchronized (items) {
			for (int i = 0; i < activeKeys.size(); i++) {
				String nodeKey = activeKeys.get(i);
				if (key.equals(nodeKey)) {
					activeKeys.remove(i);
					// notify wakes one waiting taker, which may now take an entry that was blocked
					// on this path.
					items.notify();
					break;
				}
			}
		}
	}
	
	public void close() {
		synchronized (items) {
			closed = true;
			items.notifyAll();
		}
	}
	
	public void clear() {
		synchronized (items) {
			// Active paths are dropped too, so a later release for one of them has no effect.
			items.clear();
			activeKeys.clear();
		}
	}
}
