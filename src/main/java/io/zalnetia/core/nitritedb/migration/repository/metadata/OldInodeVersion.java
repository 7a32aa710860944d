/*
 * Holds one version of an inode's metadata: its size, access and modify times, writer index,
 * optional parent version number, and a map from block index to block metadata. Blocks that are
 * dropped by a size change or replaced by an update are added to a lazily created list, which
 * callers take with getAndResetReplacedBlocks. serializeToDB and serializeToClouds write the same
 * positional JSON array: inode number, version, size, atime, mtime, writer index, parent or null,
 * then an object of blocks. build reads that same layout back. It resolves the inode number
 * against the supplied OldInode list and stores, for each block, the metadata object returned by
 * that inode's putIfAbsent.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.BlockMath;
import io.zalnetia.ReasonException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.common.util.TimeUtils;
import io.zalnetia.common.util.structs.ZalnetiaPair;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.SecretKey;

public final class OldInodeVersion {
	
	/**
	 * build uses only the length of this array (8), as the minimum size of the JSON array it
	 * accepts.
	 */
	public static String[] getFields() {
		return new String[] {
				"inode",
				"version",
				"size",
				"atime",
				"mtime",
				"writerIdIndex",
				"blocksMetadata",
				"parentInodeVersionNum"
		};
	}

	private OldInode inode;

	/**
	 * Kept in an AtomicLong so getVersion and setVersion read and write it atomically; copies get
	 * their own AtomicLong.
	 */
	private AtomicLong version;
	private long size;
	private long atime;
	private long mtime;
	/**
	 * Set to -1 when parsing finds no usable value, and build and serializeToClouds both treat -1
	 * as invalid.
	 */
	private short writerEmailIndex;

	/**
	 * Null means there is no parent version; getParentVersion reports that as -1 and both
	 * serializers write it as JSON null.
	 */
	private Long parentInodeVersionNum;

	private Map<Integer, OldDataObjectMetadata> blocksMetadata;

	/**
	 * Stays null until the first addReplacedBlock, and getAndResetReplacedBlocks sets it back to
	 * null.
	 */
	private List<ZalnetiaPair<Integer, OldDataObjectMetadata>> replacedBlocks;

	public static final int SERIALIZATION_VERSION = 0;

	/**
	 * A string literal is interned, so every OldInodeVersion instance locks the same object and
	 * replaced-block updates on different versions wait on each other.
	 */
	private static final String REPLACED_VERSION_SYNCHRONIZER = "old_inode_version_sync";

	/**
	 * Used only by partialCloneIncrementVersion, which then assigns every field except
	 * replacedBlocks.
	 */
	private OldInodeVersion() {
	}

	OldInodeVersion(ArrayNode node, List<OldInode> oldInodes, boolean decrypt) throws ReasonFailureException, ReasonException {
		this.build(node, oldInodes, decrypt);
	}

	/**
	 * Starts with size 0, no parent and an empty concurrent block map.
	 */
	public OldInodeVersion(OldInode inode, long version, short writerEmailIndex, long atime, long mtime) {
		this.inode = inode;
		this.version = new AtomicLong(version);
		this.size = 0;
		this.atime = atime;
		this.mtime = mtime;
		this.writerEmailIndex = writerEmailIndex;
		this.blocksMetadata = new ConcurrentHashMap<>();
		this.parentInodeVersionNum = null;
	}

	/**
	 * Leaves blocksMetadata and parentInodeVersionNum null and the numeric fields zero, so
	 * setBlocksMetadata must run before any method that reads the block map.
	 */
	public OldInodeVersion(OldInode inode, long version) {
		this.inode = inode;
		this.version = new AtomicLong(version);
	}

	// *******************************************************************/
	//
	// Pojo methods

	public long getInode() {
		return this.inode.getInode();
	}
	
	public SecretKey getSecretKey() {
		return inode.getSecretKey();
	}
	
	public OldInode getInodeObject() {
		return this.inode;
	}
	
	/**
	 * @return the atime
	 */
	public long getAtime() {
		return atime;
	}
	
	/**
	 * @return the atime as an instant (UTC)
	 */
	public Instant getAtimeAsInstant() {
		return TimeUtils.instantFromEpoch(atime);
	}

	/**
	 * @param atime the atime to set
	 */
	public void setAtime(long atime) {
		this.atime = atime;
	}

	/**
	 * @return the mtime
	 */
	public long getMtime() {
		return mtime;
	}

	/**
	 * @return the mtime as an instant (UTC)
	 */
	public Instant getMtimeAsInstant() {
		return TimeUtils.instantFromEpoch(mtime);
	}

	/**
	 * @param mtime the mtime to set
	 */
	public void setMtime(long mtime) {
		this.mtime = mtime;
	}

	/**
	 * @return the version
	 */
	public long getVersion() {
		return version.get();
	}

	public void setVersion(long version) {
		this.version.set(version);
	}

	public short getCreatorEmailIndex() {
		return writerEmailIndex;
	}

	public void setCreatorEmailIndex(short idIndex) {
		this.writerEmailIndex = idIndex;
	}
	
	/**
	 * True when at least one block is not yet in the cloud; serializeToClouds then writes nothing.
	 */
	public boolean hasAnyLocalOnlyBlock() {
		return this.blocksMetadata.values().stream()
				.filter(b -> !b.isInCloud())
				.findAny()
				.isPresent();
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}
	
	
	/**
	 * When updateBlocks is false, only the size changes. Size 0 moves every block into the
	 * replaced list. Otherwise it removes the block indices past the new last block. For example,
	 * if the old size maps to block 5 and the new size to block 2, it removes indices 3, 4 and 5.
	 * When the file grows, the loop does not run.
	 */
	public void setSize(long size, boolean updateBlocks) {
		if (updateBlocks) {
			if (size == 0) {
				for (Entry<Integer, OldDataObjectMetadata> v : blocksMetadata.entrySet()) {
					this.addReplacedBlock(v.getKey(), v.getValue());
				}
				blocksMetadata.clear();
			} else {
				int oldBlockIndex = BlockMath.blockIndex(this.size);
				for (int blockIdx = BlockMath.blockIndex(size) + 1;
						blockIdx <= oldBlockIndex;
						blockIdx++) {
					final OldDataObjectMetadata removed = blocksMetadata.remove(blockIdx);
					if (removed != null) {
						this.addReplacedBlock(blockIdx, removed);
					}
				}
			}
		}

		this.size = size;
	}

	/**
	 * replace existing blocks with specified ones, unless the existing block has a newer version.
	 */
	public void updateVersionBlocks(Map<Integer, OldDataObjectMetadata> map) {
		for (Entry<Integer, OldDataObjectMetadata> e : map.entrySet()) {
			final OldDataObjectMetadata current = blocksMetadata.get(e.getKey());
			// An incoming block with the same version as the current one still replaces it; only a
			// strictly newer current block is kept.
			if ((current == null) || (current.getVersion() <= e.getValue().getVersion())) {
				// Stores the object returned by the inode's putIfAbsent rather than the incoming
				// one, and the displaced value is recorded as replaced.
				OldDataObjectMetadata m = this.inode.putIfAbsent(e.getValue());
				final OldDataObjectMetadata oldValue = blocksMetadata.put(e.getKey(), m);
				if (oldValue != null) {
					this.addReplacedBlock(e.getKey(), oldValue);
				}
			}
		}
	}

	/**
	 * add all provided blocks, overwriting existing values
	 */
	public void addAllVersionBlocks(Map<Integer, OldDataObjectMetadata> map) {
		// Unlike updateVersionBlocks, this does no version check and does not record overwritten
		// blocks as replaced.
		for (Entry<Integer, OldDataObjectMetadata> e : map.entrySet()) {
			final OldDataObjectMetadata m = inode.putIfAbsent(e.getValue());
			blocksMetadata.put(e.getKey(), m);
		}
	}

	/**
	 * Returns the live map, so changes made by the caller affect this version and its
	 * serialization.
	 */
	public Map<Integer, OldDataObjectMetadata> getBlocksMetadata() {
		return this.blocksMetadata;
	}

	/**
	 * @param blocksMetadata the blocksMetadata to set
	 */
	public void setBlocksMetadata(Map<Integer, OldDataObjectMetadata> blocksMetadata) {
		// take a copy of the blocksMetadata.
		this.blocksMetadata = new HashMap<>(blocksMetadata);
	}

	// *** *********************************** ***//
	//
	// Implementations of misc methods

	public OldInodeVersion partialCloneIncrementVersion(short writerEmailIndex, long newVersion) {
		// Shares the same OldInode and takes a shallow copy of the block map, so block metadata
		// objects are shared with this version. The replaced-block list starts empty and the
		// parent number is copied rather than set to this version.
		OldInodeVersion v = new OldInodeVersion();
		v.inode = this.inode;
		v.size = this.size;
		v.atime = this.atime;
		v.mtime = this.mtime;
		v.blocksMetadata = new ConcurrentHashMap<>(blocksMetadata);
		v.version = new AtomicLong(newVersion);
		v.writerEmailIndex = writerEmailIndex;
		v.parentInodeVersionNum = this.parentInodeVersionNum;

		return v;
	}

	/**
	 * @return the parentInodeVersionNum
	 */
	public long getParentVersion() {
		return parentInodeVersionNum == null ? -1 : parentInodeVersionNum.longValue();
	}

	// *** ************************************* *** //
	//
	// Serialization methods

	public void serializeToDB(JsonGenerator gen) throws IOException {
		// The element order here must match the indices build reads: parent at position 6, blocks
		// object at position 7.
		gen.writeStartArray();
		gen.writeNumber(inode.getInode());
		gen.writeNumber(version.get());
		gen.writeNumber(size);
		gen.writeNumber(atime);
		gen.writeNumber(mtime);
		gen.writeNumber(writerEmailIndex);
		if (parentInodeVersionNum == null) {
			gen.writeNull();
		} else {
			gen.writeNumber(parentInodeVersionNum.longValue());
		}
		gen.writeStartObject();
		// Each block becomes a field named by its decimal index, whose value is the array written
		// by the block's own serializer; build parses the name back with Integer.parseInt.
		for (Entry<Integer, OldDataObjectMetadata> e : blocksMetadata.entrySet()) {
			gen.writeArrayFieldStart(e.getKey().toString());
			e.getValue().serializeToDB(gen);
			gen.writeEndArray();
		}
		gen.writeEndObject();
		gen.writeEndArray();
	}

	public void serializeToClouds(JsonGenerator gen) throws IOException {
		// Returns without writing anything, so the caller's generator gets no array for this
		// version.
		if (this.hasAnyLocalOnlyBlock()) {
			System.out.println("RETURNING NULL ---- EEEEEEEEEEEEEEEERRRRRRRROOOOORRRRRRR");
			return;
		}
		// These -1 checks match the sentinels that build would reject, so a version that cannot be
		// read back is not written.
		if(inode == null || size == -1 || atime == -1 || mtime == -1 || writerEmailIndex == -1) {
			System.err.println("NOT SERIALIZING v = " + version + ", blocks = " + blocksMetadata);
			return;
		}
		gen.writeStartArray();
		gen.writeNumber(inode.getInode());
		gen.writeNumber(version.get());
		gen.writeNumber(size);
		gen.writeNumber(atime);
		gen.writeNumber(mtime);
		gen.writeNumber(writerEmailIndex);
		if (parentInodeVersionNum == null) {
			gen.writeNull();
		} else {
			gen.writeNumber(parentInodeVersionNum.longValue());
		}
		gen.writeStartObject();
		for (Entry<Integer, OldDataObjectMetadata> e : blocksMetadata.entrySet()) {
			gen.writeArrayFieldStart(e.getKey().toString());
			e.getValue().serializeToClouds(gen);
			gen.writeEndArray();
		}
		gen.writeEndObject();
		gen.writeEndArray();
	}

	private void build(ArrayNode an, List<OldInode> oldInodes, boolean decrypt) throws ReasonFailureException, ReasonException {
		// Any array with fewer than eight elements is rejected before indexing, so get(0) through
		// get(7) below always exist.
		if (an.size() < getFields().length) {
			throw new ReasonFailureException();
		}
		// read inode
		long l = an.get(0).asLong(-1);
		// Linear search by inode number; if no match is found, inode is null and the check below
		// throws.
		this.inode = oldInodes.stream()
				.filter(it -> it.getInode() == l)
				.findAny()
				.orElse(null);

		// asLong(-1) returns -1 for a missing or non-numeric value, so a stored -1 cannot be told
		// apart from bad input and is rejected as well.
		long temp = an.get(1).asLong(-1);
		this.size = an.get(2).asLong(-1);
		this.atime = an.get(3).asLong(-1);
		this.mtime = an.get(4).asLong(-1);
		// Narrowed to short; a stored value outside the short range wraps and is not detected.
		this.writerEmailIndex = (short) an.get(5).asInt(-1);

		JsonNode p = an.get(6);

		JsonNode blocksNode = an.get(7);

		// The parent may be a number or JSON null, and the blocks must be a JSON object. Any other
		// value, or any -1 sentinel, throws before the fields below are assigned.
		if ((inode == null) || temp == -1 || size == -1 || atime == -1 || mtime == -1 || writerEmailIndex == -1
				|| (!(p.isNumber() || p.isNull())) || !blocksNode.isObject()) {

			System.out.println("is null = " + (inode == null));
			System.out.println("temp = " + temp);
			System.out.println("size = " + size);
			System.out.println("atime = " + atime);
			System.out.println("mtime = " + mtime);
			System.out.println("index = " + writerEmailIndex);
			System.out.println("----- = " + (!(p.isNumber() || p.isNull())));
			System.out.println("!isObject = " + !blocksNode.isObject());
			throw new ReasonFailureException("is null = " + (inode == null));
		}
		// version is assigned only after validation, so a failed build never leaves a half-set
		// version counter.
		version = new AtomicLong(temp);

		parentInodeVersionNum = (p.isNull()) ? null : p.asLong(0);

		blocksMetadata = new ConcurrentHashMap<>();

		for (Iterator<Entry<String, JsonNode>> iter = blocksNode.fields(); iter.hasNext();) {
			Entry<String, JsonNode> next = iter.next();
			if (!next.getValue().isArray()) {
				throw new ReasonFailureException();
			}
			// check if there's an existing block with the same info
			final OldDataObjectMetadata m = new OldDataObjectMetadata((ArrayNode) next.getValue(), decrypt);
			// inode is non-null here because of the check above. The block is registered with the
			// inode before its key is parsed, so a bad key still leaves that registration in
			// place.
			final OldDataObjectMetadata storedMetadata = this.inode.putIfAbsent(m);
			try {
				blocksMetadata.put(Integer.parseInt(next.getKey()), storedMetadata);
			} catch (NumberFormatException e) {
				throw new ReasonFailureException();
			}
		}
	}

	/**
	 * The list is created under the shared lock, so concurrent first calls create it only once.
	 */
	public void addReplacedBlock(Integer index, OldDataObjectMetadata metadata) {
		synchronized (REPLACED_VERSION_SYNCHRONIZER) {
			if (this.replacedBlocks == null) {
				this.replacedBlocks = new ArrayList<>();
			}
			replacedBlocks.add(new ZalnetiaPair<>(index, metadata));
		}
	}

	/**
	 * atomic reset for replaced blocks
	 */
	public List<ZalnetiaPair<Integer, OldDataObjectMetadata>> getAndResetReplacedBlocks() {
		// The caller takes ownership of the returned list; the result is null if no block was
		// replaced since the last reset.
		List<ZalnetiaPair<Integer, OldDataObjectMetadata>> toRet;
		synchronized (REPLACED_VERSION_SYNCHRONIZER) {
			toRet = this.replacedBlocks;
			this.replacedBlocks = null;
		}
		return toRet;
	}

	public void setInodeObject(OldInode newInode) {
		this.inode = newInode;
	}

	/**
	 * Returns the live list, not a copy, so a later addReplacedBlock can still change it after
	 * this call returns.
	 */
	public List<ZalnetiaPair<Integer, OldDataObjectMetadata>> getReplacedBlocks() {
		synchronized (REPLACED_VERSION_SYNCHRONIZER) {
			return this.replacedBlocks;
		}
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals (inode, version, size, writer index); times, parent
		// and blocks do not affect equality or the hash.
		return Objects.hash(inode, this.version.get(), this.size, this.writerEmailIndex);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof OldInodeVersion o) {
			return this.inode.equals(o.inode)
					&& this.version.get() == o.version.get()
					&& this.size == o.size
					&& this.writerEmailIndex == o.writerEmailIndex;
		}
		return false;
	}

	@Override
	public String toString() {
		return "OldInodeVersion [inode=" + inode + ", version=" + version + ", size=" + size + ", blocksMetadata=" + blocksMetadata + "]";
	}

}
