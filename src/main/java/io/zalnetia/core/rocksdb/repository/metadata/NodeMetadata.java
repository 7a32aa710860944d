/*
 * Holds the mutable attributes of one node (name, type, size, owners, mode, times, extended
 * attributes, secret, version, trash flags, file history) and maps them to Jackson properties "1"
 * to "18". The ctime is not a property: the no-arg constructor and resetCtime draw it from a
 * static IdGenerator, and setKey sets it from the key that KeyBearing supplies. Properties "1" to
 * "15" go through the JSON constructor. Atime, mtime and fileHistory are filled afterwards through
 * their annotated setters. The xattrs map and the version counter are final objects whose contents
 * change in place.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.KeyBearing;
import io.zalnetia.core.rocksdb.repository.IdGenerator;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NodeMetadata extends KeyBearing {
	/**
	 * Shared by all instances; every no-arg construction and every resetCtime takes the next id
	 * from it.
	 */
	private static final IdGenerator idGenerator = new IdGenerator();

	private long ctime;
	private long inode;
	private String name;
	private NodeType type;
	private long size;
	/**
	 * Always a ConcurrentHashMap owned by this node; setXattrs replaces its entries instead of the
	 * reference, so getXattrs hands out the live map.
	 */
	private final Map<String, byte[]> xattrs;
	private long uid;
	private long gid;
	private long mode;
	private long generation;
	private long dtime;
	private CacheValue location;
	private byte[] secret;
	/**
	 * An AtomicLong, so incrementVersion is one atomic step even when threads race; the other
	 * fields are plain and have no such guarantee.
	 */
	private final AtomicLong version;
	private boolean trashed;
	private boolean restored;
	private long atime;
	private long mtime;
	private byte[] fileHistory;

	/**
	 * Only ctime gets a real value; atime, mtime and fileHistory keep their defaults of 0 and
	 * null.
	 */
	public NodeMetadata() {
		ctime = idGenerator.next();
		inode = 0L;
		name = null;
		type = null;
		size = 0L;
		xattrs = new ConcurrentHashMap<>();
		uid = 0L;
		gid = 0L;
		mode = 0L;
		generation = 0L;
		dtime = 0L;
		location = null;
		secret = null;
		version = new AtomicLong(0);
		trashed = false;
		restored = false;
	}

	/**
	 * The name, type and xattrs arguments must be non-null, or NullPointerException is thrown;
	 * xattrs is copied into a new ConcurrentHashMap, which also rejects null keys or values. ctime
	 * stays 0 until setKey or setCtime.
	 */
	@JsonCreator
	public NodeMetadata(
			@JsonProperty("1") long inode,
			@JsonProperty("2") String name,
			@JsonProperty("3") NodeType type,
			@JsonProperty("4") long size,
			@JsonProperty("5") Map<String, byte[]> xattrs,
			@JsonProperty("6") long uid,
			@JsonProperty("7") long gid,
			@JsonProperty("8") long mode,
			@JsonProperty("9") long generation,
			@JsonProperty("10") long dtime,
			@JsonProperty("11") CacheValue location,
			@JsonProperty("12") byte[] secret,
			@JsonProperty("13") long version,
			@JsonProperty("14") boolean trashed,
			@JsonProperty("15") boolean restored) {
		this.inode = inode;
		this.name = Objects.requireNonNull(name);
		this.type = Objects.requireNonNull(type);
		this.size = size;
		this.xattrs = new ConcurrentHashMap<>(Objects.requireNonNull(xattrs));
		this.uid = uid;
		this.gid = gid;
		this.mode = mode;
		this.generation = generation;
		this.dtime = dtime;
		this.location = location;
		this.secret = secret;
		this.version = new AtomicLong(version);
		this.trashed = trashed;
		this.restored = restored;
	}

	@JsonIgnore
	public NodeMetadata copy() {
		// xattrs is copied, but location, the secret array and fileHistory are shared by reference
		// with the source.
		NodeMetadata result = new NodeMetadata(inode, name, type, size, new ConcurrentHashMap<>(xattrs), uid, gid,
				mode, generation, dtime, location, secret, version.get(), trashed, restored);
		// The constructor leaves ctime at 0, so the copy draws a new one from the generator
		// instead of taking the source's value.
		result.resetCtime();
		result.atime = atime;
		result.mtime = mtime;
		result.fileHistory = fileHistory;

		return result;
	}

	@JsonIgnore
	public long getCtime() {
		return ctime;
	}

	@JsonProperty("1")
	public long getInode() {
		return inode;
	}

	@JsonProperty("2")
	public String getName() {
		return name;
	}

	@JsonProperty("3")
	public NodeType getType() {
		return type;
	}

	@JsonProperty("4")
	public long getSize() {
		return size;
	}

	@JsonProperty("5")
	public Map<String, byte[]> getXattrs() {
		// Returns the live map; changes made through it change this node.
		return xattrs;
	}

	@JsonProperty("6")
	public long getUid() {
		return uid;
	}

	@JsonProperty("7")
	public long getGid() {
		return gid;
	}

	@JsonProperty("8")
	public long getMode() {
		return mode;
	}

	@JsonProperty("9")
	public long getGeneration() {
		return generation;
	}

	@JsonProperty("10")
	public long getDtime() {
		return dtime;
	}

	@JsonProperty("11")
	public CacheValue getLocation() {
		return location;
	}

	@JsonProperty("12")
	public byte[] getSecret() {
		return secret;
	}

	@JsonProperty("13")
	public long getVersion() {
		return version.get();
	}

	@JsonProperty("14")
	public boolean isTrashed() {
		return trashed;
	}

	@JsonProperty("15")
	public boolean isRestored() {
		return restored;
	}

	@Override
	protected void setKey(Object key) {
		// A key that is not a Long throws ClassCastException, and null throws NullPointerException
		// on unboxing.
		ctime = (long) key;
	}

	@JsonIgnore
	public void setInode(long inode) {
		this.inode = inode;
	}

	@JsonIgnore
	public void setName(String name) {
		this.name = Objects.requireNonNull(name);
	}

	@JsonIgnore
	public void setType(NodeType type) {
		this.type = Objects.requireNonNull(type);
	}

	@JsonIgnore
	public void setSize(long size) {
		this.size = size;
	}

	@JsonIgnore
	public void setXattrs(Map<String, byte[]> xattrs) {
		if (this.xattrs == xattrs) {
			// Same map: clearing it first would lose its entries
			return;
		}
		// The contents are replaced in place, so the field keeps its own ConcurrentHashMap; a null
		// argument throws at putAll after the clear.
		this.xattrs.clear();
		this.xattrs.putAll(xattrs);
	}

	@JsonIgnore
	public void setUid(long uid) {
		this.uid = uid;
	}

	@JsonIgnore
	public void setGid(long gid) {
		this.gid = gid;
	}

	@JsonIgnore
	public void setMode(long mode) {
		this.mode = mode;
	}

	@JsonIgnore
	public void setGeneration(long generation) {
		this.generation = generation;
	}

	@JsonIgnore
	public void setDtime(long dtime) {
		this.dtime = dtime;
	}

	@JsonIgnore
	public void setLocation(CacheValue location) {
		this.location = location;
	}

	@JsonIgnore
	public void setSecret(byte[] secret) {
		this.secret = secret;
	}

	@JsonIgnore
	public void setVersion(long version) {
		this.version.set(version);
	}

	@JsonIgnore
	public void incrementVersion() {
		// Adds one atomically, e.g. version 3 becomes 4 even with concurrent callers.
		this.version.incrementAndGet();
	}

	@JsonIgnore
	public void setTrashed(boolean trashed) {
		this.trashed = trashed;
	}

	@JsonIgnore
	public void setRestored(boolean restored) {
		this.restored = restored;
	}

	@JsonIgnore
	public void resetCtime() {
		// Gives this node a new ctime from the shared generator; the old value is not kept.
		setCtime(idGenerator.next());
	}

	@JsonIgnore
	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	/**
	 * atime, mtime and fileHistory are missing from the JSON constructor, so Jackson reads them
	 * through the setters that carry the same property names.
	 */
	@JsonProperty("16")
	public long getAtime() {
		return atime;
	}

	@JsonProperty("16")
	public void setAtime(long atime) {
		this.atime = atime;
	}

	@JsonProperty("17")
	public long getMtime() {
		return mtime;
	}

	@JsonProperty("17")
	public void setMtime(long mtime) {
		this.mtime = mtime;
	}

	/** The file's FileHistory in its JSON array form, or null for folders. */
	@JsonProperty("18")
	public byte[] getFileHistory() {
		return fileHistory;
	}

	@JsonProperty("18")
	public void setFileHistory(byte[] fileHistory) {
		// Stores the caller's array itself, without a copy.
		this.fileHistory = fileHistory;
	}
}
