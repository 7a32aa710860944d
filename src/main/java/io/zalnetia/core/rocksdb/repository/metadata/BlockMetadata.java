package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.zalnetia.ReasonFailureException;
import io.zalnetia.core.rocksdb.repository.blockAggregation.BlockVersionAggregation;
import io.zalnetia.objectStorage.client.UploadMode;
import io.zalnetia.objectStorage.ec.old.OldReedSolInfo;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Metadata of one data block of a file version: the object (inode) and chunk that hold it, its
 * version, size, hash and cloud state. One instance is shared by every file version that refers to
 * it (see Inode); primaryOwners and secondaryOwners hold those versions.
 */
public class BlockMetadata {
	private static final String[] FIELD_NAMES = {
		"objectInode", "chunk", "version", "flags", "size", "originalSize", "hash", "createdAt",
		"inCloud", "aggregation", "blockHashes", "uploadMode", "concurrency", "ecInfo"
	};

	/** Identity of a block: the object inode that stores it and its chunk index. */
	public record BlockMetadataKey(long objectInode, short chunk) {}

	private final long objectInode;
	private final short chunk;
	private long version;
	private short flags;
	private long size;
	private long originalSize;
	private Long offset;
	private String hash;
	private long createdAt;
	private volatile boolean inCloud;
	private BlockVersionAggregation aggregation;
	private List<String> blockHashes;
	private UploadMode uploadMode;
	private short concurrency;
	/** Erasure-coding parameters of a block stored in the older raw-data layout, or null. */
	private OldReedSolInfo ecInfo;
	private final Set<FileVersion.RequestOwner> primaryOwners = ConcurrentHashMap.newKeySet();
	private final Set<FileVersion.RequestOwner> secondaryOwners = ConcurrentHashMap.newKeySet();

	public static String[] getFieldNames() {
		return FIELD_NAMES;
	}

	public BlockMetadata(long objectInode, short chunk, long version, short flags, long size, String hash) {
		this.objectInode = objectInode;
		this.chunk = chunk;
		this.version = version;
		this.flags = flags;
		this.size = size;
		this.originalSize = size;
		this.hash = hash;
		this.createdAt = System.currentTimeMillis();
	}

	/** The version and flags of a cached block, as a cache file indexes them. */
	public BlockMetadata(long version, short flags) {
		this(0L, (short) 0, version, flags, 0L, null);
	}

	/**
	 * Reads the array written by writeTo. Hashes may be stored as text or, when useBytes, as
	 * binary values; both are kept as hex text.
	 */
	public BlockMetadata(ArrayNode array, boolean useBytes) throws ReasonFailureException {
		if (array.size() < FIELD_NAMES.length - 3) {
			throw new ReasonFailureException();
		}
		objectInode = array.get(0).asLong(-1L);
		chunk = (short) array.get(1).asInt(-1);
		version = array.get(2).asLong(-1L);
		if (objectInode == -1L || version == -1L) {
			throw new ReasonFailureException();
		}
		flags = (short) array.get(3).asInt();
		size = array.get(4).asLong();
		originalSize = array.get(5).asLong();
		hash = readHash(array.get(6), useBytes);
		createdAt = array.get(7).asLong();
		inCloud = array.size() > 8 && array.get(8).asBoolean();
		if (array.size() > 9 && array.get(9) instanceof ObjectNode aggregationNode) {
			aggregation = BlockVersionAggregation.fromNode(aggregationNode);
		}
		if (array.size() > 10 && array.get(10).isArray()) {
			blockHashes = new ArrayList<>();
			for (JsonNode h : array.get(10)) {
				blockHashes.add(readHash(h, useBytes));
			}
		}
		if (array.size() > 12) {
			uploadMode = array.get(11).isNumber() ? UploadMode.fromJsonValue(array.get(11).asInt()).orElse(null) : null;
			concurrency = (short) array.get(12).asInt();
		}
		if (array.size() > 13 && array.get(13).isArray()) {
			JsonNode ec = array.get(13);
			ecInfo = new OldReedSolInfo(ec.get(0).asInt(), ec.get(1).asInt(), ec.get(2).asInt(), ec.get(3).asInt());
		}
		if (array.size() > 14 && array.get(14).isNumber()) {
			offset = array.get(14).asLong();
		}
	}

	private static String readHash(JsonNode node, boolean useBytes) throws ReasonFailureException {
		if (node == null || node.isNull()) {
			return null;
		}
		if (useBytes && node.isBinary()) {
			try {
				return HexFormat.of().formatHex(node.binaryValue());
			} catch (IOException e) {
				throw new ReasonFailureException();
			}
		}
		return node.asText();
	}

	public void writeTo(JsonGenerator out) throws IOException {
		out.writeStartArray();
		out.writeNumber(objectInode);
		out.writeNumber(chunk);
		out.writeNumber(version);
		out.writeNumber(flags);
		out.writeNumber(size);
		out.writeNumber(originalSize);
		if (hash == null) {
			out.writeNull();
		} else {
			out.writeString(hash);
		}
		out.writeNumber(createdAt);
		out.writeBoolean(inCloud);
		if (aggregation == null) {
			out.writeNull();
		} else {
			aggregation.writeTo(out);
		}
		if (blockHashes == null) {
			out.writeNull();
		} else {
			out.writeStartArray();
			for (String h : blockHashes) {
				out.writeString(h);
			}
			out.writeEndArray();
		}
		if (uploadMode == null) {
			out.writeNull();
		} else {
			out.writeNumber(uploadMode.toJsonValue());
		}
		out.writeNumber(concurrency);
		if (ecInfo == null) {
			out.writeNull();
		} else {
			out.writeStartArray();
			out.writeNumber(ecInfo.getSize());
			out.writeNumber(ecInfo.getK());
			out.writeNumber(ecInfo.getM());
			out.writeNumber(ecInfo.getW());
			out.writeEndArray();
		}
		if (offset != null) {
			out.writeNumber(offset);
		}
		out.writeEndArray();
	}

	public BlockMetadataKey getKey() {
		// A written block is one object: its version, unique in the namespace, and its index.
		return new BlockMetadataKey(version, chunk);
	}

	/** The id of the object that stores the block: its inode, chunk and version. */
	public io.zalnetia.BlockVersionId getEntryKey() {
		return new io.zalnetia.BlockVersionId(objectInode, chunk, version);
	}

	public long getObjectInode() {
		return objectInode;
	}

	public short getChunk() {
		return chunk;
	}

	public int getIndex() {
		return chunk;
	}

	public long getVersion() {
		return version;
	}

	public long getGeneration() {
		return version;
	}

	public short getFlags() {
		return flags;
	}

	public short getType() {
		return flags;
	}

	public long getSize() {
		return size;
	}

	public long getLength() {
		return size;
	}

	public long getLogicalSize() {
		return size;
	}

	public long getOriginalSize() {
		return originalSize;
	}

	/** Offset of a packed block's data inside its aggregated object; else of the block inside its file. */
	public long getOffset() {
		return offset == null ? (long) chunk * size : offset;
	}

	public long getStartOffset() {
		return getOffset();
	}

	public BlockMetadata setOffset(Long offset) {
		this.offset = offset;
		return this;
	}

	public String getHash() {
		return hash;
	}

	/** Identifies the block's data across versions: its hash. */
	public String getDataId() {
		return hash;
	}

	/** Object names of blocks stored on their own start with the block type. */
	public String getPrefix() {
		return Short.toString(flags);
	}

	public String getKeyPrefix() {
		return getPrefix();
	}

	public String getDataHash() {
		return hash;
	}

	public String getWholeDataHash() {
		return hash;
	}

	public List<String> getBlockHashes() {
		return blockHashes;
	}

	public List<String> getHashes() {
		return blockHashes;
	}

	public void setBlockHashes(List<String> blockHashes) {
		this.blockHashes = blockHashes;
	}

	public Instant getCreatedAt() {
		return Instant.ofEpochMilli(createdAt);
	}

	public Instant getTimestamp() {
		return getCreatedAt();
	}

	public boolean isInCloud() {
		return inCloud;
	}

	public boolean isUploaded() {
		return inCloud;
	}

	public boolean isPersistent() {
		return inCloud || aggregation != null;
	}

	public void setInCloud(boolean inCloud) {
		this.inCloud = inCloud;
	}

	/** A block not yet in the cloud is still held locally. */
	public boolean isCached() {
		return !inCloud;
	}

	/** Blocks counted by the usage tracker: those that reached the cloud. */
	public boolean isTracked() {
		return isPersistent();
	}

	/** True when the block is stored under its own inode rather than a shared aggregation. */
	public boolean isInPlace() {
		return aggregation == null;
	}

	public BlockVersionAggregation getAggregation() {
		return aggregation;
	}

	public void setAggregation(BlockVersionAggregation aggregation) {
		this.aggregation = aggregation;
	}

	public String getAggregationKey() {
		return aggregation == null ? null : aggregation.getAggregationId();
	}

	/** The aggregated object holding this block, or null when it is stored on its own. */
	public String getReference() {
		return getAggregationKey();
	}

	public String getObjectName() {
		return getAggregationKey();
	}

	public long getReferenceBase() {
		return objectInode;
	}

	public int getReferenceIndex() {
		return chunk;
	}

	public UploadMode getUploadMode() {
		return uploadMode;
	}

	public short getConcurrency() {
		return concurrency;
	}

	/** Records that the block reached the cloud with the given settings. */
	public void markUploaded(UploadMode uploadMode, int concurrency) {
		this.uploadMode = uploadMode;
		this.concurrency = (short) concurrency;
		this.inCloud = true;
	}

	/** The erasure-coding parameters its raw-data parts are decoded with. */
	public OldReedSolInfo getCodingParameters() {
		return ecInfo;
	}

	public void setCodingParameters(OldReedSolInfo ecInfo) {
		this.ecInfo = ecInfo;
	}

	/** The aggregation whose object holds the block, else null: its object goes with the aggregation's last link. */
	public BlockVersionAggregation getPendingState() {
		return aggregation;
	}

	/** A block that no file version owns any more has been removed from its inode. */
	public boolean isDeleted() {
		return primaryOwners.isEmpty();
	}

	public Set<FileVersion.RequestOwner> getPrimaryOwners() {
		return primaryOwners;
	}

	public Set<FileVersion.RequestOwner> getSecondaryOwners() {
		return secondaryOwners;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BlockMetadata other && objectInode == other.objectInode && chunk == other.chunk
				&& version == other.version;
	}

	@Override
	public int hashCode() {
		return Objects.hash(objectInode, chunk, version);
	}

	@Override
	public String toString() {
		return "BlockMetadata[inode=" + objectInode + ", chunk=" + chunk + ", version=" + version + ", size=" + size
				+ ", inCloud=" + inCloud + "]";
	}
}
