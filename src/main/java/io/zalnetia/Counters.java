/*
 * Holds two persisted values plus a version that grows with each change and a saved version to
 * compare it against. hasChanged reports whether the two versions differ. The class has no locking
 * of its own; CloudObjectCleaner calls it under queueLock.
 */
package io.zalnetia;

public class Counters {
	private long firstValue;
	private long secondValue;
	private long version;
	private long savedVersion;

	public static Counters create() {
		return new Counters(0, 0, 0);
	}

	public static Counters ofValues(long firstValue, long secondValue) {
		return new Counters(firstValue, secondValue, 0);
	}

	/**
	 * Version and saved version start equal, so a fresh instance reports no change.
	 */
	private Counters(long firstValue, long secondValue, long version) {
		this.firstValue = firstValue;
		this.secondValue = secondValue;
		this.version = version;
		this.savedVersion = version;
	}

	public void bumpVersion() {
		this.version++;
	}

	public boolean hasChanged() {
		return version != savedVersion;
	}

	/**
	 * Moves only the saved side, leaving the running version as it is.
	 */
	public void setWithSavedVersion(long firstValue, long secondValue, long savedVersion) {
		this.firstValue = firstValue;
		this.secondValue = secondValue;
		this.savedVersion = savedVersion;
	}

	public void setValues(long firstValue, long secondValue) {
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}

	public long getFirstValue() {
		return firstValue;
	}

	public long getSecondValue() {
		return secondValue;
	}

	public long getVersion() {
		return version;
	}
}
