/*
 * Carries one metadata change as a MetadataDBOperand plus the node's inode, name, location, path,
 * flags and version, serialized by Jackson under the numeric property names "1" to "8". The ctime
 * is never written as a property; it is the value that KeyBearing passes to setKey, and setKey
 * stores it here. The first constructor takes ctime directly. The JSON constructor leaves ctime at
 * 0 until setKey runs.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.KeyBearing;

public class MetadataOperation extends KeyBearing {
	private long ctime;
	private long inode;
	private String name;
	private final MetadataDBOperand operand;
	private CacheValue location;
	private final boolean forced;
	private final String path;
	private final boolean deleted;
	private final long version;

	/**
	 * The name is interned, so equal names share one String instance; a null name throws
	 * NullPointerException at intern().
	 */
	public MetadataOperation(long ctime, long inode, MetadataDBOperand operand, String name, CacheValue location, boolean forced, String path, boolean deleted, long version) {
		this.ctime = ctime;
		this.inode = inode;
		this.operand = operand;
		this.name = name.intern();
		this.location = location;
		this.forced = forced;
		this.path = path;
		this.deleted = deleted;
		this.version = version;
	}

	/**
	 * ctime has no property here, so it stays 0 until setKey is called; a null name throws here as
	 * well.
	 */
	@JsonCreator
	public MetadataOperation(
			@JsonProperty("1") long inode,
			@JsonProperty("2") MetadataDBOperand operand,
			@JsonProperty("3") String name,
			@JsonProperty("4") CacheValue location,
			@JsonProperty("5") boolean forced,
			@JsonProperty("6") String path,
			@JsonProperty("7") boolean deleted,
			@JsonProperty("8") long version) {
		this.inode = inode;
		this.operand = operand;
		this.name = name.intern();
		this.location = location;
		this.forced = forced;
		this.path = path;
		this.deleted = deleted;
		this.version = version;
	}

	@JsonProperty("1")
	public long getInode() {
		return inode;
	}

	@JsonProperty("2")
	public MetadataDBOperand getOperand() {
		return operand;
	}

	@JsonProperty("3")
	public String getName() {
		return name;
	}

	@JsonProperty("4")
	public CacheValue getLocation() {
		return location;
	}

	@JsonProperty("5")
	public boolean isForced() {
		return forced;
	}

	@JsonProperty("6")
	public String getPath() {
		return path;
	}

	@JsonProperty("7")
	public boolean isDeleted() {
		return deleted;
	}

	@JsonProperty("8")
	public long getVersion() {
		return version;
	}

	@JsonIgnore
	public long getCtime() {
		return ctime;
	}

	@JsonIgnore
	public void setInode(long inode) {
		this.inode = inode;
	}

	/** Points the operation at another parent folder, keeping the stored node key. */
	@JsonIgnore
	public void setParentInode(long parentInode) {
		// The new first half is the parent inode, and the second half of the old location is kept;
		// with no location, both halves become the parent, e.g. setParentInode(7) on (5, 9) gives
		// (7, 9), and on null gives (7, 7).
		this.location = new CacheValue(parentInode, location == null ? parentInode : location.getSecond());
	}

	@JsonIgnore
	public void setName(String name) {
		// Unlike the constructors, this stores the name without interning it and without rejecting
		// null.
		this.name = name;
	}

	@Override
	@JsonIgnore
	public void setKey(Object key) {
		// The key must be a Long: any other type throws ClassCastException, and null throws
		// NullPointerException on unboxing.
		this.ctime = (long) key;
	}
}
