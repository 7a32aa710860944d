package io.zalnetia.core.rocksdb.repository.metadata;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Immutable pair stored in the children maps and the inode-key pair table: the first value is the
 * inode number, the second the node key it is paired with (for a parent pointer, the parent's inode
 * and node key). The getters name the two values as the callers see them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CacheValue {
	private final long first;
	private final long second;

	@JsonCreator
	public CacheValue(@JsonProperty("first") long first, @JsonProperty("second") long second) {
		this.first = first;
		this.second = second;
	}

	public long getFirst() {
		return first;
	}

	public long getSecond() {
		return second;
	}

	public long getInode() {
		return first;
	}

	public long getInodeId() {
		return first;
	}

	public long getId() {
		return first;
	}

	public long getParentInode() {
		return first;
	}

	public long getPairedInode() {
		return second;
	}

	public long getNodeKey() {
		return second;
	}

	public long getNodeId() {
		return second;
	}

	public long getKey() {
		return second;
	}

	public long getParentId() {
		return second;
	}

	public long getHandle() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CacheValue other && first == other.first && second == other.second;
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "CacheValue[" + first + ", " + second + "]";
	}
}
