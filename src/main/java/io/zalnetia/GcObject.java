package io.zalnetia;

/**
 * The garbage-collection object of a namespace read from the cloud: its counter id and version,
 * and the version it was saved with.
 */
public record GcObject(long id, long version, long timestamp) {

	public long getId() {
		return id;
	}

	public long getVersion() {
		return version;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
