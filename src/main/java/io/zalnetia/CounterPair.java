package io.zalnetia;

/**
 * The id and version of a namespace's garbage-collection counters as stored in the cloud.
 */
public record CounterPair(long id, long version) {

	public long getId() {
		return id;
	}

	public long getVersion() {
		return version;
	}
}
