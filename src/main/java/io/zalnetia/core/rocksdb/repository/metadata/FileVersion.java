package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.ReasonFailureException;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.ObjectLockConfiguration;
import io.zalnetia.core.rocksdb.repository.metadata.s3Configuration.VersioningConfiguration;
import io.zalnetia.common.util.TimeUtils;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

/**
 * One version of a file: the Inode that stores its blocks, its version time (vmtime, which also
 * serves as version number), the operation that made it, times, size and trash state. The blocks
 * themselves live in the Inode, indexed by this version's owner key.
 */
public class FileVersion {
	/** 16 MiB: the 128 pages of 131072 bytes that a cached block holds. */
	public static final int DEFAULT_BLOCK_SIZE = 16 * 1024 * 1024;

	private static final String[] FIELD_NAMES = {
		"inode", "vmtime", "fop", "ctime", "mtime", "size", "removedTime", "trashState", "pendingSince",
		"blockSize", "objects"
	};

	/** Key of a version inside its Inode's owner maps: inode number and version time. */
	public record RequestOwner(long inode, long vmtime) {}

	private Inode inode;
	private final long vmtime;
	private final short fop;
	private final long ctime;
	private long mtime;
	private long size;
	private volatile long removedTime;
	private volatile int trashState;
	private volatile long pendingSince;
	private int pendingCount;
	private int blockSize = DEFAULT_BLOCK_SIZE;
	private int sequence;
	private long expiresAt;
	private String lockOwner;
	private VersioningConfiguration versioningConf;
	private ObjectLockConfiguration objectLockConfiguration;
	private final LongCounter dataCounter = new LongCounter();
	private Map<String, String> details = new ConcurrentHashMap<>();
	private Map<String, VersionEntry> entries = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> dataMap = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> metadataMap = new ConcurrentHashMap<>();

	public static String[] getFieldNames() {
		return FIELD_NAMES;
	}

	public FileVersion(Inode inode, long vmtime, short fop, long ctime, long size) {
		this.inode = inode;
		this.vmtime = vmtime;
		this.fop = fop;
		this.ctime = ctime;
		this.mtime = ctime;
		this.size = size;
	}

	/**
	 * Reads the array written by writeTo. The inode is taken from inodes by number; its blocks for
	 * this version are registered in it.
	 */
	public FileVersion(ArrayNode array, List<Inode> inodes, boolean useBytes) throws ReasonFailureException {
		if (array.size() < FIELD_NAMES.length) {
			throw new ReasonFailureException();
		}
		long inodeNumber = array.get(0).asLong(-1L);
		vmtime = array.get(1).asLong(-1L);
		if (inodeNumber == -1L || vmtime == -1L || !array.get(10).isArray()) {
			throw new ReasonFailureException();
		}
		fop = (short) array.get(2).asInt();
		ctime = array.get(3).asLong();
		mtime = array.get(4).asLong();
		size = array.get(5).asLong();
		removedTime = array.get(6).asLong();
		trashState = array.get(7).asInt();
		pendingSince = array.get(8).asLong();
		blockSize = array.get(9).asInt(DEFAULT_BLOCK_SIZE);
		inode = inodes.stream().filter(i -> i.getInode() == inodeNumber).findFirst().orElse(null);
		if (inode == null) {
			throw new ReasonFailureException();
		}
		Map<Integer, BlockMetadata> blocks = new HashMap<>();
		for (JsonNode entry : array.get(10)) {
			if (!entry.isArray() || entry.size() != 2 || !entry.get(1).isArray()) {
				throw new ReasonFailureException();
			}
			blocks.put(entry.get(0).asInt(), new BlockMetadata((ArrayNode) entry.get(1), useBytes));
		}
		inode.addObjects(this, blocks);
		// the S3 flags (a delete marker) and lock follow the fields when writeTo wrote them
		if (array.size() > FIELD_NAMES.length + 1) {
			versioningConf = array.get(11).isNull() ? null : new VersioningConfiguration(array.get(11).asInt());
			try {
				objectLockConfiguration = array.get(12).isArray() ? new ObjectLockConfiguration((ArrayNode) array.get(12)) : null;
			} catch (io.zalnetia.ReasonException e) {
				throw new ReasonFailureException();
			}
		}
	}

	public void writeTo(JsonGenerator out) throws IOException {
		out.writeStartArray();
		out.writeNumber(getInodeNumber());
		out.writeNumber(vmtime);
		out.writeNumber(fop);
		out.writeNumber(ctime);
		out.writeNumber(mtime);
		out.writeNumber(size);
		out.writeNumber(removedTime);
		out.writeNumber(trashState);
		out.writeNumber(pendingSince);
		out.writeNumber(blockSize);
		out.writeStartArray();
		for (Map.Entry<Integer, BlockMetadata> e : new TreeMap<>(getObjects()).entrySet()) {
			out.writeStartArray();
			out.writeNumber(e.getKey());
			e.getValue().writeTo(out);
			out.writeEndArray();
		}
		out.writeEndArray();
		if (versioningConf == null) out.writeNull(); else versioningConf.serialize(out);
		if (objectLockConfiguration == null) out.writeNull(); else objectLockConfiguration.serialize(out);
		out.writeEndArray();
	}

	/** The snapshot form holds the same fields. */
	public void writeSnapshotTo(JsonGenerator out) throws IOException {
		writeTo(out);
	}

	public RequestOwner getOwner() {
		return new RequestOwner(getInodeNumber(), vmtime);
	}

	public Inode getInode() {
		return inode;
	}

	public void setInode(Inode inode) {
		this.inode = inode;
	}

	/** Moves this version to another inode number, keeping the inode's key. */
	public void setInodeId(long inodeId) {
		Map<Integer, BlockMetadata> blocks = getObjects(true);
		inode.removeOwner(this);
		this.inode = new Inode(inodeId, inode.getKey());
		inode.addObjects(this, blocks);
	}

	public long getInodeNumber() {
		return inode.getInode();
	}

	public long getInodeId() {
		return getInodeNumber();
	}

	public long getId() {
		return getInodeNumber();
	}

	public long getFileId() {
		return getInodeNumber();
	}

	public SecretKey getInodeOrigin() {
		return inode.getKey();
	}

	public long getVmtime() {
		return vmtime;
	}

	public long getVersion() {
		return vmtime;
	}

	public long getVersionId() {
		return vmtime;
	}

	public long getVersionNumber() {
		return vmtime;
	}

	public long getVersionIndex() {
		return vmtime;
	}

	public long getFileVersion() {
		return vmtime;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public short getFop() {
		return fop;
	}

	public long getCtime() {
		return ctime;
	}

	public long getCreationTime() {
		return ctime;
	}

	public Instant getCreatedAt() {
		return TimeUtils.instantFromEpoch(ctime);
	}

	public long getModificationTime() {
		return mtime;
	}

	public void setModificationTime(long mtime) {
		this.mtime = mtime;
	}

	public Instant getLastModified() {
		return TimeUtils.instantFromEpoch(mtime);
	}

	public long getSize() {
		return size;
	}

	public long getTotalSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size == null ? 0 : size;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public int getChunkSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public long getRemovedTime() {
		return removedTime;
	}

	public long getTrashTime() {
		return removedTime;
	}

	public long getDeleteTime() {
		return removedTime;
	}

	public void setRemovedTime(long removedTime) {
		this.removedTime = removedTime;
	}

	/** 0: live, above 0: in the trash (1: marked for deletion), below 0: deleted for good (left out when serialized). */
	public int getTrashState() {
		return trashState;
	}

	public void setTrashState(int trashState) {
		this.trashState = trashState;
	}

	public boolean isDeleted() {
		return trashState < 0;
	}

	public long getPendingSince() {
		return pendingSince;
	}

	public void setPendingSince(long pendingSince) {
		this.pendingSince = pendingSince;
	}

	public boolean isPendingSync() {
		return pendingSince > 0;
	}

	public int getPendingCount() {
		return pendingCount;
	}

	public void setPendingCount(int pendingCount) {
		this.pendingCount = pendingCount;
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}

	public String getLockOwner() {
		return lockOwner;
	}

	public void setLockOwner(String lockOwner) {
		this.lockOwner = lockOwner;
	}

	public VersioningConfiguration getVersioningConf() {
		return versioningConf;
	}

	public void setVersioningConf(VersioningConfiguration versioningConf) {
		this.versioningConf = versioningConf;
	}

	public ObjectLockConfiguration getObjectLockConfiguration() {
		return objectLockConfiguration;
	}

	public void setObjectLockConfiguration(ObjectLockConfiguration objectLockConfiguration) {
		this.objectLockConfiguration = objectLockConfiguration;
	}

	public LongCounter getDataCounter() {
		return dataCounter;
	}

	public long getDataCount() {
		return dataCounter.get();
	}

	public Map<String, String> getDetails() {
		return details;
	}

	public void setDetails(Map<String, String> details) {
		this.details = details == null ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(details);
	}

	public Map<String, VersionEntry> getEntries() {
		return entries;
	}

	public void setEntries(Map<String, VersionEntry> entries) {
		this.entries = entries;
	}

	public Map<String, Map<String, String>> getDataMap() {
		return dataMap;
	}

	/** The user metadata of this version; copy gives a detached copy. */
	public Map<String, Map<String, String>> getMetadataSnapshot(boolean copy) {
		if (!copy) {
			return metadataMap;
		}
		Map<String, Map<String, String>> result = new HashMap<>();
		metadataMap.forEach((k, v) -> result.put(k, new HashMap<>(v)));
		return result;
	}

	/** The blocks of this version by index, as held in its Inode. */
	public Map<Integer, BlockMetadata> getObjects() {
		return inode.getOwnerObjects(this);
	}

	/** With copy, a detached map that later changes to the Inode do not alter. */
	public Map<Integer, BlockMetadata> getObjects(boolean copy) {
		return copy ? new HashMap<>(getObjects()) : getObjects();
	}

	public Map<Integer, BlockMetadata> getBlocks() {
		return getObjects();
	}

	public Map<Integer, BlockMetadata> getFragments() {
		return getObjects();
	}

	public Map<Integer, BlockMetadata> getFragments(boolean copy) {
		return getObjects(copy);
	}

	/** Blocks referenced by this version alone. */
	public Map<Integer, BlockMetadata> getObjectsByOwner() {
		return inode.getDirectChildren(this);
	}

	public Map<Integer, BlockMetadata> getIntegrityBlocks(boolean copy) {
		return getObjects(copy);
	}

	/** Hash of each block by index; blocks without a hash are left out. */
	public Map<Integer, String> getIntegrityHashes() {
		Map<Integer, String> hashes = new TreeMap<>();
		getObjects().forEach((k, v) -> {
			if (v.getHash() != null) {
				hashes.put(k, v.getHash());
			}
		});
		return hashes;
	}

	/** The last block when the size does not fill whole blocks, else null. */
	public BlockMetadata getTail() {
		if (blockSize <= 0 || size % blockSize == 0) {
			return null;
		}
		return getObjects().get((int) (size / blockSize));
	}

	/** Replaces this version's blocks in its Inode. */
	public void setBlocks(Map<Integer, BlockMetadata> blocks) {
		inode.removeOwner(this);
		inode.addObjects(this, blocks);
	}

	/** The block index of each block hash (see BlockMetadata.getDataId). */
	public Map<String, Integer> getDataIds() {
		Map<String, Integer> ids = new HashMap<>();
		getObjects().forEach((index, block) -> {
			if (block.getDataId() != null) {
				ids.put(block.getDataId(), index);
			}
		});
		return ids;
	}

	public boolean hasLocalBlocks() {
		return getObjects().values().stream().anyMatch(b -> !b.isInCloud());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FileVersion other && vmtime == other.vmtime && getInodeNumber() == other.getInodeNumber();
	}

	@Override
	public int hashCode() {
		return Objects.hash(getInodeNumber(), vmtime);
	}

	@Override
	public String toString() {
		return "FileVersion[inode=" + getInodeNumber() + ", vmtime=" + vmtime + ", size=" + size + ", removedTime="
				+ removedTime + "]";
	}
}
