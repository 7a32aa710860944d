package io.zalnetia.core.rocksdb.repository.metadata;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.zalnetia.BatchWriter;
import io.zalnetia.BlockOffsetInfo;
import io.zalnetia.FolderHandle;
import io.zalnetia.ReasonException;
import io.zalnetia.ReasonFailureException;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.rocksdb.repository.blockAggregation.BlockVersionAggregation;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentEntry;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentFilter;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentIndex;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentInfo;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentRecord;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.StringBounds;
import io.zalnetia.objectStorage.client.UploadMode;
import io.zalnetia.common.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

/**
 * A file, folder or fragment root of a volume's directory tree as held in memory: its stored
 * NodeMetadata (inode, name, type, size, xattrs, times, parent pointer), its path, its children
 * (name to inode/key pair) for folders, its fragments for fragment roots and its FileHistory for
 * files. The flags tell the repository which parts changed since the last write.
 */
public class FileNode {
	private static final String[] FIELD_NAMES = {
		"inode", "name", "type", "mode", "ctime", "mtime", "atime", "dtime", "size", "generation", "location",
		"xattrs", "secret", "version"
	};

	/**
	 * Result of writeTo: whether the node went out, whether it holds deleted versions no rollback
	 * reaches any more (changed; they are the updatedEntry, for the node GC), whether the open
	 * current version was held back (overflow) and whether deleted versions were left out
	 * (compacted).
	 */
	public record WriteResult(boolean written, boolean changed, List<FileVersion> updatedEntry, boolean overflow,
			boolean compacted) {
		public boolean isWritten() {
			return written;
		}

		public boolean isChanged() {
			return changed;
		}

		public List<FileVersion> getUpdatedEntry() {
			return updatedEntry;
		}

		public boolean hasOverflow() {
			return overflow;
		}

		public boolean isCompacted() {
			return compacted;
		}
	}

	private static final ObjectMapper JSON = new ObjectMapper();

	public final Object lock = new Object();

	private final NodeMetadata metadata;
	private final DirectoryNamespace namespace;
	private FragmentHolder childrenBase;
	private String path;
	private long mtime;
	private long atime;
	private short creator;
	private FileHistory history;
	private MetadataCacheMap children;
	private final ConcurrentNavigableMap<Integer, Fragment> fragments = new ConcurrentSkipListMap<>();
	private Fragment rootFragment;
	private Fragment headFragment;
	private String uploadId;
	private String pairName;
	private long timestamp;
	private long trashCount;
	private long trashedAt;
	private volatile boolean dirty;
	private volatile boolean childrenChanged;
	private volatile boolean pathChanged;
	private volatile boolean locationChanged;
	private volatile boolean deleted;
	private volatile boolean beingDeleted;
	private volatile boolean merging;
	private volatile boolean finished = true;
	private volatile boolean tracing;
	private volatile boolean pending;
	private volatile boolean conflicted;
	private volatile boolean explicitHeadFragment;
	private int highestFragmentIndex = -1;
	private static final String PART_OFFSETS = "ZALNETIA_PO";
	private static final String UPLOAD_ID = "ZALNETIA_UI";
	private volatile long writeOffset;
	private volatile int writeIndex;

	public static String[] getFieldNames() {
		return FIELD_NAMES;
	}

	public FileNode(long inode, String name, NodeType type, long mode, long ctime, long mtime, long atime,
			CacheValue location, DirectoryNamespace namespace, short creator) {
		this.metadata = new NodeMetadata(inode, name, type, 0L, new HashMap<>(), 0L, 0L, mode, 0L, 0L, location,
				null, 0L, false, false);
		this.metadata.setCtime(ctime);
		this.namespace = namespace;
		this.mtime = mtime;
		this.atime = atime;
		this.creator = creator;
		if (type != null && type.isFile()) {
			history = new FileHistory(inode, ctime, 0L, creator);
		}
		this.dirty = true;
	}

	public FileNode(NodeMetadata metadata, DirectoryNamespace namespace, FragmentHolder childrenBase) {
		this.metadata = metadata;
		this.namespace = namespace;
		this.childrenBase = childrenBase;
		this.mtime = metadata.getMtime() == 0 ? metadata.getCtime() : metadata.getMtime();
		this.atime = metadata.getAtime() == 0 ? this.mtime : metadata.getAtime();
		this.history = decodeHistory(metadata.getFileHistory());
	}

	private static FileHistory decodeHistory(byte[] encoded) {
		if (encoded == null) {
			return null;
		}
		try {
			JsonNode tree = JSON.readTree(encoded);
			return tree instanceof ArrayNode array ? new FileHistory(array, false) : null;
		} catch (IOException | ReasonFailureException | ReasonException e) {
			throw new IllegalStateException("unreadable file history", e);
		}
	}

	private static byte[] encodeHistory(FileHistory history) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (JsonGenerator generator = JSON.getFactory().createGenerator(out)) {
			history.writeTo(generator);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** Stores the current FileHistory and times into the node's metadata. */
	public void flush() {
		synchronized (lock) {
			metadata.setMtime(mtime);
			metadata.setAtime(atime);
			if (history != null) {
				metadata.setFileHistory(encodeHistory(history));
				metadata.setSize(getSize());
			}
		}
	}

	public void flush(boolean markDirty, BatchWriter batch) {
		flush();
		if (markDirty) {
			dirty = true;
		}
		writeChildrenBase(batch);
	}

	/**
	 * Puts every stored field into operand when the node changed since the last write and clears
	 * the dirty flag. Returns whether anything was put.
	 */
	public boolean collectChanges(MetadataDBOperand operand) {
		synchronized (lock) {
			if (!dirty && !pathChanged && !locationChanged) {
				return false;
			}
			flush();
			operand.setInode(getInode());
			operand.setName(getName());
			operand.setNodeType(getType());
			operand.setMode(metadata.getMode());
			operand.setXattrs(metadata.getXattrs());
			operand.setCtime(getCtime());
			operand.setAtime(atime);
			operand.setMtime(mtime);
			operand.setDtime(getDtime());
			operand.setSize(getSize());
			operand.setParent(metadata.getLocation());
			if (metadata.getFileHistory() != null) {
				operand.setFileHistory(metadata.getFileHistory());
			}
			operand.setCloudVersion(metadata.getVersion());
			dirty = false;
			return true;
		}
	}

	public ZalnetiaPair<MetadataDBOperand, Boolean> getOperandWithFlag() {
		MetadataDBOperand operand = new MetadataDBOperand();
		boolean changed = collectChanges(operand);
		return new ZalnetiaPair<>(operand, changed);
	}

	/** The block aggregations referenced by versions that are deleted for good. */
	public Set<BlockVersionAggregation> getAffectedPaths() {
		Set<BlockVersionAggregation> result = new HashSet<>();
		for (FileVersion v : getFileVersions()) {
			if (v.isDeleted()) {
				v.getBlocks().values().stream()
						.map(BlockMetadata::getAggregation)
						.filter(java.util.Objects::nonNull)
						.forEach(result::add);
			}
		}
		return result;
	}

	/** Reads the array written by writeTo, in FIELD_NAMES order. */
	public FileNode(ArrayNode array, FragmentHolder childrenBase, DirectoryNamespace namespace)
			throws ReasonFailureException {
		this(parseMetadata(array), namespace, childrenBase);
	}

	/**
	 * Reads a node received from the cloud, which lives in the folder with the given link; a file's
	 * history follows its record, as a fragment upload writes it.
	 */
	public FileNode(ArrayNode array, CacheValue parent, DirectoryNamespace namespace) throws ReasonException {
		this(parseOrReject(array), namespace, null);
		if (parent != null) {
			metadata.setLocation(parent);
		}
		if (array.size() > FIELD_NAMES.length && array.get(FIELD_NAMES.length) instanceof ArrayNode encoded) {
			try {
				history = new FileHistory(encoded, false);
			} catch (ReasonFailureException e) {
				throw new ReasonException("unreadable file history");
			}
		}
	}

	/** Reads a node received from the cloud whose parent folder has the given inode. */
	public FileNode(ArrayNode array, long parentInode, DirectoryNamespace namespace) throws ReasonException {
		this(array, new CacheValue(parentInode, parentInode), namespace);
	}

	private static NodeMetadata parseOrReject(ArrayNode array) throws ReasonException {
		try {
			return parseMetadata(array);
		} catch (ReasonFailureException e) {
			throw new ReasonException("unreadable node record");
		}
	}

	private static NodeMetadata parseMetadata(ArrayNode array) throws ReasonFailureException {
		if (array.size() < FIELD_NAMES.length) {
			throw new ReasonFailureException();
		}
		long inode = array.get(0).asLong(-1L);
		String name = array.get(1).textValue();
		NodeType type;
		try {
			type = NodeType.valueOf(array.get(2).asText());
		} catch (IllegalArgumentException e) {
			throw new ReasonFailureException();
		}
		if (inode == -1L || name == null) {
			throw new ReasonFailureException();
		}
		Map<String, byte[]> xattrs = new HashMap<>();
		JsonNode xattrNode = array.get(11);
		if (xattrNode.isObject()) {
			xattrNode.properties().forEach(e -> xattrs.put(e.getKey(), Base64.getDecoder().decode(e.getValue().asText())));
		}
		JsonNode loc = array.get(10);
		CacheValue location = loc.isArray() && loc.size() == 2 ? new CacheValue(loc.get(0).asLong(), loc.get(1).asLong()) : null;
		JsonNode secretNode = array.get(12);
		byte[] secret = secretNode.isNull() ? null : Base64.getDecoder().decode(secretNode.asText());
		NodeMetadata metadata = new NodeMetadata(inode, name, type, array.get(8).asLong(), xattrs, 0L, 0L,
				array.get(3).asLong(), array.get(9).asLong(), array.get(7).asLong(), location, secret,
				array.get(13).asLong(), false, false);
		metadata.setCtime(array.get(4).asLong());
		metadata.setMtime(array.get(5).asLong());
		metadata.setAtime(array.get(6).asLong());
		return metadata;
	}

	public WriteResult writeTo(JsonGenerator out) throws IOException {
		out.writeStartArray();
		out.writeNumber(getInode());
		out.writeString(getName());
		out.writeString(getType().name());
		out.writeNumber(metadata.getMode());
		out.writeNumber(getCtime());
		out.writeNumber(mtime);
		out.writeNumber(atime);
		out.writeNumber(getDtime());
		out.writeNumber(getSize());
		out.writeNumber(getGeneration());
		CacheValue location = metadata.getLocation();
		if (location == null) {
			out.writeNull();
		} else {
			out.writeStartArray();
			out.writeNumber(location.getFirst());
			out.writeNumber(location.getSecond());
			out.writeEndArray();
		}
		out.writeStartObject();
		for (Map.Entry<String, byte[]> e : metadata.getXattrs().entrySet()) {
			out.writeStringField(e.getKey(), Base64.getEncoder().encodeToString(e.getValue()));
		}
		out.writeEndObject();
		if (metadata.getSecret() == null) {
			out.writeNull();
		} else {
			out.writeString(Base64.getEncoder().encodeToString(metadata.getSecret()));
		}
		out.writeNumber(metadata.getVersion());
		out.writeEndArray();
		return new WriteResult(true, false, List.of(), false, false);
	}

	/** The same as the six-argument form for a node that is not held open. */
	public WriteResult writeTo(JsonGenerator out, AtomicBoolean skipArray, long rollbackTime,
			Map<Integer, Integer> versions, boolean versioned) throws IOException, ReasonException {
		return writeTo(out, skipArray, rollbackTime, versions, versioned, false);
	}

	/**
	 * Writes the node for a fragment upload. With skipArray the node opens its own entry array,
	 * which the caller closes after the children. A versioned node is followed, inside its record,
	 * by the history without its deleted versions, and the current version of a busy node is held
	 * back. The deleted versions removed before rollbackTime, which no rollback reaches any more,
	 * are reported as expired. A versioned node with no version left is not written. versions
	 * counts, by VersionResult kind, what was left out and what expired.
	 */
	public WriteResult writeTo(JsonGenerator out, AtomicBoolean skipArray, long rollbackTime,
			Map<Integer, Integer> versions, boolean versioned, boolean busy) throws IOException, ReasonException {
		FileHistory snapshot = null;
		List<FileVersion> deleted = List.of();
		List<FileVersion> expired = new ArrayList<>();
		// A node without a history, as a folder or a volume root, has no versions to write.
		versioned = versioned && history != null;
		if (versioned) {
			ZalnetiaPair<FileHistory, List<FileVersion>> split = getHistoryStrict().snapshotForSerialize(busy);
			snapshot = split.getK();
			deleted = split.getV();
			for (FileVersion version : deleted) {
				if (version.getRemovedTime() < rollbackTime) {
					expired.add(version);
				}
			}
			if (!deleted.isEmpty()) {
				versions.merge(io.zalnetia.core.directoryService.VersionResult.DELETED, deleted.size(), Integer::sum);
			}
			if (!expired.isEmpty()) {
				versions.merge(io.zalnetia.core.directoryService.VersionResult.COMPACTED, expired.size(), Integer::sum);
			}
		}
		boolean overflow = busy && versioned;
		if (versioned && snapshot == null) {
			return new WriteResult(false, !expired.isEmpty(), expired, overflow, !deleted.isEmpty());
		}
		if (skipArray != null) {
			out.writeStartArray();
			skipArray.set(true);
		}
		if (snapshot == null) {
			writeTo(out);
		} else {
			writeRecordWithHistory(out, snapshot);
		}
		return new WriteResult(true, !expired.isEmpty(), expired, overflow, !deleted.isEmpty());
	}

	/** The node record with the history snapshot as one more element at its end. */
	private void writeRecordWithHistory(JsonGenerator out, FileHistory snapshot) throws IOException {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		try (JsonGenerator gen = JSON.getFactory().createGenerator(record)) {
			writeTo(gen);
		}
		ArrayNode array = (ArrayNode) JSON.readTree(record.toByteArray());
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		try (JsonGenerator gen = JSON.getFactory().createGenerator(encoded)) {
			history.writeSnapshot(gen, snapshot);
		}
		array.add(JSON.readTree(encoded.toByteArray()));
		JSON.writeTree(out, array);
	}

	// ---- paths ----

	/** Joins a parent path and a child name with one separator. */
	public static String buildPath(String parentPath, String name) {
		if (parentPath == null || parentPath.isEmpty()) {
			return name;
		}
		if (name == null || name.isEmpty()) {
			return parentPath;
		}
		return parentPath.endsWith("/") ? parentPath + name : parentPath + "/" + name;
	}

	public static String childPath(String parentPath, String name) {
		return buildPath(parentPath, name);
	}

	public static String joinPath(String parentPath, String name) {
		return buildPath(parentPath, name);
	}

	public static String combinePath(String parentPath, String name) {
		return buildPath(parentPath, name);
	}

	public static String resolvePath(String parentPath, String name) {
		return buildPath(parentPath, name);
	}

	/** The path without its last element; "/" for a top-level path, null for "/" itself. */
	public static String getParentPath(String path) {
		if (path == null || path.equals("/")) {
			return null;
		}
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		int idx = p.lastIndexOf('/');
		return idx <= 0 ? "/" : p.substring(0, idx);
	}

	public static String parentPathOf(String path) {
		return getParentPath(path);
	}

	public String getPath() {
		return path;
	}

	/** The path of this node's parent folder, or null for the root. */
	public String getParentPath() {
		return getParentPath(getFullPath());
	}

	public String getFullPath() {
		return path == null ? buildPath("/", getName()) : path;
	}

	public void setPath(String path) {
		if (!java.util.Objects.equals(this.path, path)) {
			this.pathChanged = this.path != null;
			this.path = path;
		}
	}

	public boolean isPathChanged() {
		return pathChanged;
	}

	// ---- identity ----

	public NodeMetadata getMetadata() {
		return metadata;
	}

	public void fillNodeMetadata(NodeMetadata target) {
		flush();
		target.setAtime(metadata.getAtime());
		target.setMtime(metadata.getMtime());
		target.setFileHistory(metadata.getFileHistory());
		target.setInode(metadata.getInode());
		target.setName(metadata.getName());
		target.setType(metadata.getType());
		target.setSize(getSize());
		target.setXattrs(metadata.getXattrs());
		target.setMode(metadata.getMode());
		target.setGeneration(metadata.getGeneration());
		target.setDtime(metadata.getDtime());
		target.setLocation(metadata.getLocation());
		target.setSecret(metadata.getSecret());
		target.setVersion(metadata.getVersion());
		target.setCtime(metadata.getCtime());
	}

	public long getInode() {
		return metadata.getInode();
	}

	public long getInodeId() {
		return getInode();
	}

	public long getInodeNumber() {
		return getInode();
	}

	public long getIndexNumber() {
		return getInode();
	}

	public long getNodeId() {
		return getInode();
	}

	public long getFolderId() {
		return getInode();
	}

	public long getFileId() {
		return getInode();
	}

	public long getHandle() {
		return getInode();
	}

	public String getId() {
		return Long.toString(getInode());
	}

	public String getName() {
		return metadata.getName();
	}

	public String getFileName() {
		return getName();
	}

	public String getKey() {
		return getName();
	}

	public void setName(String name) {
		metadata.setName(name);
		dirty = true;
	}

	public void setPairName(String pairName) {
		this.pairName = pairName;
		setName(pairName);
	}

	public NodeType getType() {
		return metadata.getType();
	}

	public NodeType getNodeType() {
		return getType();
	}

	public void setType(NodeType type) {
		metadata.setType(type);
		dirty = true;
	}

	public void setNodeType(NodeType type) {
		setType(type);
	}

	public boolean hasNoNodeType() {
		return metadata.getType() == null;
	}

	public boolean isFile() {
		return getType() != null && getType().isFile();
	}

	public boolean isDirectory() {
		return getType() != null && !getType().isFile();
	}

	public boolean isFolder() {
		return isDirectory();
	}

	public boolean isDirectoryNode() {
		return isDirectory();
	}

	public boolean isContainer() {
		return isDirectory();
	}

	public boolean isVolume() {
		return getType() == NodeType.VOLUME;
	}

	/** A node without a type of its own at the root, shown as a directory (the mount's root). */
	public boolean isVirtualDirectory() {
		return getType() == null && isRootNode();
	}

	public boolean isRootNode() {
		return getInode() <= 1L || metadata.getLocation() == null;
	}

	public DirectoryNamespace getNamespace() {
		return namespace;
	}

	// ---- times and size ----

	public long getCtime() {
		return metadata.getCtime();
	}

	public Instant getCreatedAt() {
		return TimeUtils.instantFromEpoch(getCtime());
	}

	public Instant getCreatedTime() {
		return getCreatedAt();
	}

	public long getCreatedMillis() {
		return getCtime();
	}

	public Instant getChangeTime() {
		return getCreatedAt();
	}

	public long getChangeTimeMillis() {
		return getCtime();
	}

	public Instant getModifiedTime() {
		return TimeUtils.instantFromEpoch(mtime);
	}

	public Instant getLastModified() {
		return getModifiedTime();
	}

	public long getModifiedTimeMillis() {
		return mtime;
	}

	public Instant getAccessTime() {
		return TimeUtils.instantFromEpoch(atime);
	}

	public void setModified(Instant when, boolean markDirty) {
		this.mtime = when.toEpochMilli();
		if (markDirty) {
			dirty = true;
		}
	}

	public void setModified(boolean markDirty) {
		setModified(Instant.now(), markDirty);
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getDtime() {
		return metadata.getDtime();
	}

	public long getDeletedAt() {
		return getDtime();
	}

	public Instant getRemovedAt() {
		return TimeUtils.instantFromEpoch(getDtime());
	}

	public void setDtime(long dtime) {
		metadata.setDtime(dtime);
		dirty = true;
	}

	/** When the node went to the trash: set in this run, or as stored, its deletion time (after a reload). */
	public long getTrashTime() {
		return trashedAt != 0 ? trashedAt : getDtime();
	}

	public long getTrashedAt() {
		return getTrashTime();
	}

	public void setTrashedAt(long trashedAt) {
		this.trashedAt = trashedAt;
		metadata.setTrashed(trashedAt > 0);
		dirty = true;
	}

	public void setTrashCount(long trashCount) {
		this.trashCount = trashCount;
	}

	public long getSize() {
		if (history != null && history.getCurrentVersion() != null) {
			return history.getCurrentVersion().getSize();
		}
		return metadata.getSize();
	}

	public long getVersionsSize() {
		if (history == null) {
			return getSize();
		}
		return history.getVersions().stream().mapToLong(FileVersion::getSize).sum();
	}

	public long getGeneration() {
		return metadata.getGeneration();
	}

	public long getCloudVersion() {
		return metadata.getVersion();
	}

	public long getVersionCounter() {
		return metadata.getVersion();
	}

	public void setCloudVersion(long version) {
		metadata.setVersion(version);
	}

	// ---- flags ----

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void markUpdated() {
		dirty = true;
	}

	public void setChanged(boolean changed) {
		this.dirty = changed;
	}

	public boolean isSynced() {
		return !dirty;
	}

	public boolean isCloudSynced() {
		return metadata.getVersion() > 0;
	}

	public void clearCloudSync() {
		metadata.setVersion(0L);
		dirty = true;
	}

	/** Deleted for good: in this run, or as stored by its deletion time 1 (TrashDeleter). */
	public boolean isDeleted() {
		return deleted || getDtime() == 1L;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setBeingDeleted(boolean beingDeleted) {
		this.beingDeleted = beingDeleted;
	}

	public boolean isPendingDelete() {
		return beingDeleted || deleted;
	}

	public void setMerging(boolean merging) {
		this.merging = merging;
	}

	public boolean isMerging() {
		return merging;
	}

	public boolean isLocationChanged() {
		return locationChanged;
	}

	public boolean isChildrenChanged() {
		return childrenChanged;
	}

	public void markFinished() {
		finished = true;
		dirty = true;
	}

	public Object getLock() {
		return lock;
	}

	public Object getLockObject() {
		return lock;
	}

	// ---- parent pointer ----

	/** The parent's inode and node key. */
	public CacheValue getParentPointer() {
		return metadata.getLocation();
	}

	public CacheValue getLocation() {
		return getParentPointer();
	}

	public CacheValue getParentLink() {
		return getParentPointer();
	}

	public void setParentPointer(CacheValue parent) {
		if (!java.util.Objects.equals(metadata.getLocation(), parent)) {
			locationChanged = true;
			metadata.setLocation(parent);
			dirty = true;
		}
	}

	public void setLocation(CacheValue parent) {
		setParentPointer(parent);
	}

	public void setParent(CacheValue parent) {
		setParentPointer(parent);
	}

	public long getParentInode() {
		CacheValue p = metadata.getLocation();
		return p == null ? 0L : p.getParentInode();
	}

	/** This node's own inode and node key, as its parent stores it among its children. */
	public CacheValue getPointer() {
		return new CacheValue(getInode(), getInode());
	}

	public CacheValue getEntry() {
		return getPointer();
	}

	public CacheValue getPair() {
		return getPointer();
	}

	public long getNodeKey() {
		return getInode();
	}

	// ---- children ----

	/**
	 * The children of a container, kept in blocks under the children base and loaded per fragment
	 * on demand. Files have none.
	 */
	private MetadataCacheMap childMap() {
		synchronized (lock) {
			if (children == null) {
				if (childrenBase == null) {
					childrenBase = new FragmentHolder();
				}
				children = new MetadataCacheMap(this, childrenBase);
			}
			return children;
		}
	}

	public NavigableMap<String, CacheValue> getChildren() {
		return isFile() ? Collections.emptyNavigableMap() : childMap();
	}

	public NavigableMap<String, CacheValue> getAllChildren() {
		return getChildren();
	}

	public NavigableMap<String, CacheValue> getChildMap() {
		return getChildren();
	}

	public NavigableMap<String, CacheValue> getChildLinks() {
		return getChildren();
	}

	public List<Map.Entry<String, CacheValue>> getAllChildEntries() {
		return new ArrayList<>(getChildren().entrySet());
	}

	/** The children grouped by fragment. */
	public List<NavigableMap<String, CacheValue>> getChildBlocks() {
		return isFile() ? List.of() : childMap().subMaps();
	}

	public boolean hasChildren() {
		return !getChildren().isEmpty();
	}

	public boolean hasChildMap() {
		return children != null;
	}

	public boolean isEmpty() {
		return getChildren().isEmpty();
	}

	public FragmentHolder getChildrenBase() {
		synchronized (lock) {
			if (childrenBase == null) {
				childrenBase = new FragmentHolder();
			}
			return childrenBase;
		}
	}

	/** Queues the changed children blocks into the batch. */
	public void writeChildrenBase(BatchWriter batch) {
		if (children != null) {
			children.persist(batch);
		}
		childrenChanged = false;
	}

	/** Adds or replaces a child; the caller holds the folder's handle. */
	public CacheValue putChild(String name, CacheValue child, boolean markDirty, FolderHandle handle) {
		CacheValue previous = childMap().putChild(name, child);
		if (!child.equals(previous)) {
			childrenChanged = true;
			if (markDirty) {
				dirty = true;
			}
		}
		return previous;
	}

	public CacheValue addChild(String name, CacheValue child, boolean markDirty, FolderHandle handle) {
		return putChild(name, child, markDirty, handle);
	}

	public CacheValue attachChild(String name, CacheValue child, boolean markDirty, FolderHandle handle) {
		return putChild(name, child, markDirty, handle);
	}

	public CacheValue removeChild(String name, boolean markDirty, FolderHandle handle) {
		CacheValue previous = childMap().removeValue(name, markDirty);
		if (previous != null) {
			childrenChanged = true;
			if (markDirty) {
				dirty = true;
			}
		}
		return previous;
	}

	public CacheValue detachChild(String name, boolean markDirty, FolderHandle handle) {
		return removeChild(name, markDirty, handle);
	}

	public CacheValue disconnectChild(String name, FolderHandle handle) {
		return removeChild(name, true, handle);
	}

	/** Removes the child only while it still points at link; true when it was removed. */
	public boolean detachChildIfLinked(String name, CacheValue link, boolean markDirty, FolderHandle handle) {
		boolean removed = childMap().removeMapping(name, link);
		if (removed) {
			childrenChanged = true;
			if (markDirty) {
				dirty = true;
			}
		}
		return removed;
	}

	public void clearChildren(boolean markDirty, BatchWriter batch) {
		childMap().reset(true, batch);
		childrenChanged = true;
		if (markDirty) {
			dirty = true;
		}
	}

	/** Loads the children whose names fall within the bounds and returns them. */
	public NavigableMap<String, CacheValue> loadChildren(StringBounds bounds) {
		childMap().loadKeyRange(bounds);
		return childMap().subMap(bounds.getMin(), true, bounds.getMax(), true);
	}

	// ---- fragments ----

	public ConcurrentNavigableMap<Integer, Fragment> getFragments() {
		return fragments;
	}

	public ConcurrentNavigableMap<Integer, Fragment> getFragmentMap() {
		return fragments;
	}

	public ConcurrentNavigableMap<Integer, Fragment> getFlatFragments() {
		return fragments;
	}

	public boolean hasFlatFragments() {
		return !fragments.isEmpty();
	}

	public Set<Integer> getFragmentIndexes() {
		return isFile() ? Set.of() : childMap().getIds();
	}

	public Set<Integer> getFragmentIndices() {
		return getFragmentIndexes();
	}

	public Set<Integer> findIndexesInRange(StringBounds bounds) {
		return childMap().getIdsInRange(bounds);
	}

	public void setFragments(Set<Fragment> set) {
		fragments.clear();
		addFragments(set);
	}

	public void setFragmentSet(LinkedHashSet<Fragment> set) {
		setFragments(set);
	}

	public void addFragments(Set<Fragment> set) {
		for (Fragment f : set) {
			fragments.put(f.getIndex(), f);
		}
		dirty = true;
	}

	public void removeFragmentIndex(int index) {
		fragments.remove(index);
		dirty = true;
	}

	public void releaseFlatFragment(int index) {
		fragments.remove(index);
	}

	public Fragment getFragmentByName(String key) {
		return fragments.values().stream().filter(f -> key.equals(f.getKey())).findFirst().orElse(null);
	}

	/** The key range of each fragment of this container. */
	public NavigableMap<StringBounds, Integer> getFragmentEntries() {
		return childMap().buildIndex().getEntries();
	}

	public void setFragmentEntries(NavigableMap<StringBounds, Integer> entries) {
		childMap().updateRanges(entries);
		dirty = true;
	}

	/** Index of the fragment that holds the name, or null. */
	public Integer getFragmentIndex(String name) {
		return childMap().findFragmentId(name);
	}

	/** The fragment that holds, or would hold, a child with this name. */
	public int flatIndexOf(String name) {
		return childMap().indexOfKey(name);
	}

	public Fragment getChildFragment(String name) {
		Integer idx = getFragmentIndex(name);
		return idx == null ? null : fragments.get(idx);
	}

	public StringBounds getKeyRange(int index) {
		return childMap().getKeyRange(index);
	}

	public StringBounds getFragmentBounds(int index) {
		return getKeyRange(index);
	}

	public StringBounds getBoundsForIndex(int index) {
		return getKeyRange(index);
	}

	/** The children in the fragment at index, loading it if needed. */
	public NavigableMap<String, CacheValue> getChildRange(int index) {
		return childMap().getSubMap(index);
	}

	public NavigableMap<String, CacheValue> getChildrenInFragment(int index) {
		return getChildRange(index);
	}

	public NavigableMap<String, CacheValue> getChildrenByIndex(int index) {
		return getChildRange(index);
	}

	public NavigableMap<String, CacheValue> getChildBlock(int index) {
		return getChildRange(index);
	}

	public int getRefCount(int index) {
		return childMap().countRange(index);
	}

	public int countFragmentRefs(int index) {
		return getRefCount(index);
	}

	public Fragment getRootFragment() {
		return rootFragment;
	}

	public Fragment getFragment() {
		return rootFragment;
	}

	public void setFragment(Fragment fragment) {
		this.rootFragment = fragment;
	}

	public void setRootNode(Fragment fragment) {
		this.rootFragment = fragment;
	}

	public Fragment getHeadFragment() {
		return headFragment;
	}

	public void setHeadFragment(Fragment fragment) {
		this.headFragment = fragment;
		this.rootFragment = fragment;
	}

	public boolean isFragment() {
		return getType() == NodeType.FRAGMENT;
	}

	public boolean isFragmentRoot() {
		return getType() != null && getType().isFragmentRoot();
	}

	public boolean isFragmented() {
		return fragments.size() > 1;
	}

	// ---- extended attributes and user metadata ----

	public Map<String, byte[]> getXAttrs() {
		return metadata.getXattrs();
	}

	public Map<String, byte[]> getXattrs() {
		return getXAttrs();
	}

	public Map<String, byte[]> getExtendedAttributes() {
		return getXAttrs();
	}

	public Map<String, byte[]> getAttributes() {
		return getXAttrs();
	}

	public Map<String, byte[]> getProperties() {
		return getXAttrs();
	}

	public void setProperties(Map<String, byte[]> properties) {
		metadata.setXattrs(properties);
		dirty = true;
	}

	/** Sets the attribute, or removes it when value is null. */
	public void setXAttr(String key, byte[] value, boolean markDirty) {
		if (value == null) {
			metadata.getXattrs().remove(key);
		} else {
			metadata.getXattrs().put(key, value);
		}
		if (markDirty) {
			dirty = true;
		}
	}

	public void removeXAttr(String key) {
		setXAttr(key, null, true);
	}

	public void removeXattr(String key) {
		removeXAttr(key);
	}

	public void saveXattrs(Map<String, byte[]> xattrs, boolean markDirty) {
		setExtendedAttributes(xattrs, markDirty);
	}

	public void setExtendedAttributes(Map<String, byte[]> xattrs, boolean markDirty) {
		metadata.setXattrs(xattrs);
		if (markDirty) {
			dirty = true;
		}
	}

	/** The S3 user metadata, tags, ETag and content type: kept among the node's extended attributes. */
	public Map<String, byte[]> getUserMetadata() {
		return getXAttrs();
	}

	public void putUserMetadata(String key, byte[] value, boolean markDirty) {
		setXAttr(key, value, markDirty);
	}

	public void putMetadata(String key, byte[] value, boolean markDirty) {
		putUserMetadata(key, value, markDirty);
	}

	public void removeMetadata(String key) {
		if (getXAttrs().containsKey(key)) {
			removeXAttr(key);
		}
	}

	/** The multipart upload that writes the node; one open at a stop is read back from the stored forms after a start. */
	public String getUploadId() {
		byte[] stored = getXAttrs().get(UPLOAD_ID);
		return uploadId != null || stored == null ? uploadId : new String(stored, StandardCharsets.US_ASCII);
	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
		this.finished = uploadId == null;
		// kept in an xattr too, which the node's stored forms carry
		setXAttr(UPLOAD_ID, uploadId == null ? null : uploadId.getBytes(StandardCharsets.US_ASCII), true);
	}

	// ---- versions ----

	public FileHistory getFileHistory() {
		return history;
	}

	public FileHistory getHistory() {
		return history;
	}

	public FileHistory getVersionStore() {
		return history;
	}

	public FileHistory getVersioning() {
		return history;
	}

	public FileHistory getVersionChain() {
		return history;
	}

	public FileHistory getVersionHistory() {
		return history;
	}

	public void setHistory(FileHistory history) {
		this.history = history;
		dirty = true;
	}

	public boolean hasVersions() {
		return history != null && history.versionCount() > 0;
	}

	public boolean hasVersioning() {
		return history != null;
	}

	/** A node that keeps a version chain (a file), as the metadata and S3 callers read it. */
	public boolean isVersioned() {
		return history != null;
	}

	public FileVersion getCurrentVersion() {
		return history == null ? null : history.getCurrentVersion();
	}

	public FileVersion getLatestVersion() {
		return history == null || history.getVersions().isEmpty() ? null : history.getVersions().getFirst();
	}

	public List<FileVersion> getFileVersions() {
		return history == null ? List.of() : history.getVersions();
	}

	public List<FileVersion> getTrashVersions() {
		return getFileVersions().stream().filter(v -> v.getTrashState() > 0).toList();
	}

	public boolean hasTrashVersions() {
		return getFileVersions().stream().anyMatch(v -> v.getTrashState() > 0);
	}

	public int removeVersion(FileVersion version) {
		int pos = history == null ? -1 : history.removeVersion(version);
		if (pos >= 0) {
			dirty = true;
		}
		return pos;
	}

	/**
	 * Moves the version into (trash time above 0) or out of the trash and returns its new
	 * position. With markDeleted the version is marked for deletion.
	 */
	public int setVersionTrashState(FileVersion version, long trashTime, boolean markDirty) {
		synchronized (lock) {
			// 1 marks a trashed version for deletion; a later trash time keeps it in the trash (2)
			version.setTrashState(trashTime > 1 ? 2 : (int) Math.max(trashTime, 0));
			history.reorderVersion(version, trashTime);
			if (markDirty) {
				dirty = true;
			}
			return history.getVersions().indexOf(version);
		}
	}

	public void updateVersion(FileVersion version, long time, boolean markDirty) {
		synchronized (lock) {
			version.setModificationTime(time);
			mtime = time;
			if (markDirty) {
				dirty = true;
			}
		}
	}

	/** Replaces the blocks of version with the given ones in its inode. */
	public void setVersionState(FileVersion version, Map<Integer, BlockMetadata> blocks) {
		synchronized (lock) {
			version.getInode().removeOwner(version);
			version.getInode().addObjects(version, blocks);
			dirty = true;
		}
	}

	public void restoreVersionState(FileVersion version, Map<Integer, BlockMetadata> blocks) {
		setVersionState(version, blocks);
	}

	public BlockMetadata getBlock(Integer index) {
		FileVersion current = getCurrentVersion();
		return current == null ? null : current.getBlocks().get(index);
	}

	public SecretKey getInodeKey(long inode) {
		if (history == null) {
			return null;
		}
		Inode i = history.findInode(inode);
		return i == null ? null : i.getKey();
	}

	public boolean isInodeValid(long inode) {
		return history != null && history.findInode(inode) != null;
	}

	public void markVersionsDirty() {
		dirty = true;
	}

	/**
	 * Applies a queued block-state change naming the block by the aggregated object that holds it:
	 * the blocks of inode index in that object are marked as in the cloud. Returns whether a
	 * block changed; the history is stored when flush is set.
	 */
	public boolean applyBlock(long start, long end, long index, boolean flush, String blockId) {
		return applyBlockState(index, flush, b -> blockId.equals(b.getAggregationKey()));
	}

	/** The same, naming the block by the object inode and chunk that store it. */
	public boolean applyBlock(long start, long end, long index, boolean flush, long firstIndex, long lastIndex) {
		return applyBlockState(index, flush, b -> b.getObjectInode() == firstIndex && b.getChunk() == lastIndex);
	}

	private boolean applyBlockState(long index, boolean flush, java.util.function.Predicate<BlockMetadata> match) {
		synchronized (lock) {
			Inode inode = history == null ? null : history.findInode(index);
			if (inode == null) {
				return false;
			}
			boolean changed = false;
			for (BlockMetadata b : inode.getObjects().values()) {
				if (match.test(b) && !b.isInCloud()) {
					b.setInCloud(true);
					changed = true;
				}
			}
			if (changed && flush) {
				flush();
			}
			return changed;
		}
	}

	/** Marks the block of an inode version chunk as uploaded with the given settings. */
	public boolean markBlockUploaded(long inode, long version, short chunk, boolean markDirty, UploadMode uploadMode,
			int concurrency) {
		synchronized (lock) {
			Inode i = history == null ? null : history.findInode(inode);
			BlockMetadata b = i == null ? null : i.getObjects().values().stream().filter(o -> o.getVersion() == version).findFirst().orElse(null);
			if (b == null || b.getVersion() != version) {
				return false;
			}
			b.markUploaded(uploadMode, concurrency);
			if (markDirty) {
				dirty = true;
			}
			return true;
		}
	}

	/** Marks the block as stored inside an aggregated object, its data starting at offset there. */
	public boolean markBlockAggregated(long inode, long version, short chunk, boolean markDirty,
			BlockVersionAggregation aggregation, long offset) {
		synchronized (lock) {
			Inode i = history == null ? null : history.findInode(inode);
			BlockMetadata b = i == null ? null : i.getObjects().values().stream().filter(o -> o.getVersion() == version).findFirst().orElse(null);
			if (b == null || b.getVersion() != version) {
				return false;
			}
			b.setAggregation(aggregation);
			b.setOffset(offset);
			b.setInCloud(true);
			if (markDirty) {
				dirty = true;
			}
			return true;
		}
	}

	/**
	 * The block version is obsolete when its inode no longer holds that version of the block;
	 * otherwise the state carries the time the block was written.
	 */
	public io.zalnetia.BlockUploadState getBlockUploadState(io.zalnetia.BlockVersionId vid) {
		synchronized (lock) {
			Inode i = history == null ? null : history.findInode(vid.getInode());
			BlockMetadata b = i == null ? null : i.getObject(vid.getVersion(), (short) vid.getBlockNumber());
			if (b == null || b.getVersion() != vid.getVersion()) {
				return new io.zalnetia.BlockUploadState(true, null);
			}
			return new io.zalnetia.BlockUploadState(false, b.getCreatedAt());
		}
	}

	/**
	 * Replaces the fragment table with the given fragments and their key ranges. Returns, for each
	 * fragment whose range now covers keys held by fragments with local changes, what it covers.
	 */
	public Map<Integer, FragmentInfo> replaceFragments(Map<Fragment, FragmentEntry> table, int generation) {
		synchronized (lock) {
			Map<Integer, Fragment> previous = new HashMap<>(fragments);
			FragmentFilter changedDonors = FragmentFilter.of(
					i -> previous.get(i) != null && previous.get(i).hasLocalChanges(), false);
			// A fragment without a key range, the only one of an empty folder, claims no keys.
			Map<Integer, FragmentInfo> info = childMap().getFragmentInfos(table.values().stream()
					.filter(e -> e.getLow() != null && e.getHigh() != null).toList(), changedDonors);
			fragments.clear();
			table.keySet().forEach(f -> fragments.put(f.getIndex(), f));
			metadata.setGeneration(generation);
			dirty = true;
			return info;
		}
	}

	public DirectoryNamespace getDirectory() {
		return namespace;
	}

	public String getNamespaceId() {
		return namespace == null ? null : namespace.getNamespaceId();
	}

	public long getVersion() {
		return metadata.getVersion();
	}

	public long getDbPointer() {
		return getInode();
	}

	public long getOperationKey() {
		return getInode();
	}

	public CacheValue getParentRef() {
		return getParentPointer();
	}

	public CacheValue getParent() {
		return getParentPointer();
	}

	public String getPathKey() {
		return getPath();
	}

	public FileHistory getVersions() {
		return history;
	}

	public FileHistory getVersionIndex() {
		return history;
	}

	public FileHistory getInodeInfo() {
		return history;
	}

	public FileHistory getInodeRecord() {
		return history;
	}

	public List<FileVersion> getVersionList() {
		return getFileVersions();
	}

	public List<FileVersion> getAllVersions() {
		return getFileVersions();
	}

	public FileVersion[] getVersionsFor(Inode inode) {
		return history == null ? new FileVersion[0] : history.versionsOfInode(inode.getInode());
	}

	public boolean isClosed() {
		return deleted;
	}

	public boolean isTracing() {
		return tracing;
	}

	public void setTracing(boolean tracing) {
		this.tracing = tracing;
	}

	public boolean exists() {
		return !deleted && getDtime() == 0;
	}

	public boolean isTrashRoot() {
		return isRootNode() && metadata.isTrashed();
	}

	public boolean isSymlink() {
		return false;
	}

	/** Whether a link's target can be found; a node that is no link always resolves. */
	public boolean isResolvable() {
		return !isSymlink();
	}

	public void setCtime(long ctime) {
		metadata.setCtime(ctime);
		dirty = true;
	}

	public void setXAttrs(Map<String, byte[]> xattrs, boolean markDirty) {
		setExtendedAttributes(xattrs, markDirty);
	}

	/** Points the node at another parent inode, keeping the parent's node key. */
	public void setParentKey(long parentInode) {
		CacheValue p = metadata.getLocation();
		setParentPointer(new CacheValue(parentInode, p == null ? parentInode : p.getSecond()));
	}

	public void setPair(CacheValue parent) {
		setParentPointer(parent);
	}

	public CacheValue getParentPair() {
		return getParentPointer();
	}

	public void setParentPair(CacheValue parent) {
		setParentPointer(parent);
	}

	/** Whether the node is linked into the tree under a parent. */
	public boolean isAttached() {
		return metadata.getLocation() != null;
	}

	public boolean isLinked() {
		return isAttached();
	}

	public boolean isPresent() {
		return exists();
	}

	/** Shared folders are the volume roots. */
	public boolean isShared() {
		return getType() == NodeType.VOLUME;
	}

	public boolean hasFragments() {
		return !fragments.isEmpty();
	}

	public boolean hasVersion() {
		return hasVersions();
	}

	public boolean hasSize() {
		return getSize() > 0;
	}

	public void setNodeId(long inode) {
		metadata.setInode(inode);
		dirty = true;
	}

	public void setFolderId(long inode) {
		setNodeId(inode);
	}

	public String getVolumeId() {
		return getNamespaceId();
	}

	public Instant getCreationTime() {
		return getCreatedAt();
	}

	public long getCreationTimestamp() {
		return getCtime();
	}

	public Instant getLastModificationTime() {
		return getModifiedTime();
	}

	public Instant getLastAccessTime() {
		return getAccessTime();
	}

	public long getMtime() {
		return mtime;
	}

	public void setMtime(long mtime) {
		this.mtime = mtime;
		dirty = true;
	}

	/** Marks the node as accessed now. */
	public void touch() {
		atime = System.currentTimeMillis();
	}

	public long getDeletedTime() {
		return getDtime();
	}

	public void setDeletedTime(long dtime) {
		setDtime(dtime);
	}

	public void setTrashTime(long trashTime) {
		setTrashedAt(trashTime);
	}

	public long getDataSize() {
		return getSize();
	}

	/** Sets the stored size, and the current version's when the node is a file. */
	public void setDataSize(long size) {
		metadata.setSize(size);
		FileVersion current = getCurrentVersion();
		if (current != null) {
			current.setSize(size);
		}
		dirty = true;
	}

	public void setVersion(long version) {
		setCloudVersion(version);
	}

	public void setVersions(FileHistory history) {
		setHistory(history);
	}

	public void replaceHistory(FileHistory history) {
		setHistory(history);
	}

	public void updateHistory(FileHistory history) {
		setHistory(history);
	}

	/**
	 * Starts a new current version at the namespace counter sequence: it keeps the current
	 * version's inode and blocks, takes the next number of the history's counter (always above the
	 * current one) and the given size, and restarts the version wait time.
	 */
	public void setLastVersionCounter(long sequence, long size) {
		synchronized (lock) {
			FileVersion current = history.getCurrentVersion();
			LongCounter counter = history.getCounters();
			if (counter.get() <= current.getVersionNumber()) {
				counter.set(current.getVersionNumber() + 1);
			}
			long now = System.currentTimeMillis();
			FileVersion next = new FileVersion(current.getInode(), counter.next(), current.getFop(), now, size);
			next.setSequence((int) sequence);
			history.addVersion(next);
			setVersionState(next, new HashMap<>(current.getBlocks()));
			history.setLastVersionTime(now);
		}
	}

	/** The history of a file, which a file must have. */
	public FileHistory loadHistory() throws ReasonException {
		return getHistoryStrict();
	}

	/** The history of a file; a node without one is an error here. */
	public FileHistory getHistoryStrict() throws ReasonException {
		if (history == null) {
			throw new ReasonException("node " + getInode() + " has no file history");
		}
		return history;
	}

	public int indexOfVersion(FileVersion version) {
		return history == null ? -1 : history.indexOfVersion(version);
	}

	public CacheValue setChildEntry(String name, CacheValue child, boolean markDirty, FolderHandle handle) {
		return putChild(name, child, markDirty, handle);
	}

	public CacheValue linkToParent(String name, CacheValue child, boolean markDirty, FolderHandle handle) {
		return putChild(name, child, markDirty, handle);
	}

	/** Renames the node; the caller holds its parent's handle. */
	public void rename(String name, boolean markDirty, FolderHandle handle) {
		metadata.setName(name);
		if (markDirty) {
			dirty = true;
		}
	}

	public void applyName(String name, boolean markDirty, FolderHandle handle) {
		rename(name, markDirty, handle);
	}

	public void bindName(String name, boolean markDirty, FolderHandle handle) {
		rename(name, markDirty, handle);
	}

	// ---- state used by merge, serialization and migration ----

	/** The flags this node was created with (the creating writer's code). */
	public short getFlags() {
		return creator;
	}

	public void setFlags(short flags) {
		if (flags != creator) {
			this.creator = flags;
			dirty = true;
		}
	}

	/** The creation time, which orders a file's copies. */
	public long getSequence() {
		return getCtime();
	}

	public VersionInfo getVersionInfo() {
		return new VersionInfo(getInode(), getCloudVersion());
	}

	/** A node whose deletion time is set stays only as a marker until its deletion is merged. */
	public boolean isTombstone() {
		return getDtime() != 0L;
	}

	/** A placeholder without a type, or a file without any history. */
	public boolean isDummy() {
		return hasNoNodeType() || (isFile() && history == null);
	}

	/** The trash copy of a live folder: a container whose inode carries the trash bit. */
	public boolean isShadow() {
		return isContainer() && io.zalnetia.TrashInodes.isTrashInode(getInode());
	}

	/** A node below the root that no parent pointer leads to. */
	public boolean isUnreferenced() {
		return !isRootNode() && getParentPointer() == null;
	}

	/** A node whose parent no longer lists it under its name. */
	public boolean isOrphaned() {
		CacheValue parent = getParentPointer();
		if (parent == null || namespace == null || isRootNode()) {
			return false;
		}
		FileNode parentNode = namespace.getMetadataStore().getRepository().loadNode(parent.getNodeId(), true);
		if (parentNode == null) {
			return true;
		}
		CacheValue entry = parentNode.getChildren().get(getName());
		return entry == null || entry.getInode() != getInode();
	}

	/** Folders are worked on through a handle, files are not. */
	public boolean needsHandle() {
		return !isFile();
	}

	public boolean isOpened() {
		return hasChildMap();
	}

	/** Whether the node's fields have been loaded and no merge is running on it. */
	public boolean isReady() {
		return finished && !merging;
	}

	public void setInProgress(boolean inProgress) {
		this.finished = !inProgress;
	}

	/** Fragment roots stay in the persistent pool of the folder cache. */
	public boolean isPersistent() {
		return isFragmentRoot() || !fragments.isEmpty();
	}

	public boolean isCached() {
		return namespace != null && !dirty && isCloudSynced();
	}

	public void setPending(boolean pending) {
		this.pending = pending;
		if (pending) {
			dirty = true;
		}
	}

	public boolean isPending() {
		return pending;
	}

	/** A node with local changes that are still to be merged into its cloud copy. */
	public boolean hasMergeTarget() {
		return pending || dirty;
	}

	public void setConflicted(boolean conflicted) {
		this.conflicted = conflicted;
		dirty = true;
	}

	public boolean isConflicted() {
		return conflicted;
	}

	public void setExplicitHeadFragment(boolean explicitHeadFragment) {
		this.explicitHeadFragment = explicitHeadFragment;
		dirty = true;
	}

	/** Whether this node heads a fragment of its own. */
	public boolean isFragmentHead() {
		return explicitHeadFragment || headFragment != null || rootFragment != null;
	}

	public void checkIntegrity() throws ReasonException {
		if (getName() == null || getType() == null || (isFile() && getDtime() == 0L && history != null
				&& history.getCurrentVersion() == null)) {
			throw new ReasonException("inconsistent node " + getInode());
		}
	}

	public String getKindName() {
		return isFile() ? "file" : isFragmentRoot() ? "fragment root" : "folder";
	}

	/** The path under which this node's rename history is kept. */
	public String getHistoryLink() {
		return path;
	}

	/** Changes the in-memory path only; nothing is marked for writing. */
	public void setPathPrefix(String path) {
		this.path = path;
	}

	public long getBytes() {
		return getVersionsSize();
	}

	public long getDataObjectCount() {
		FileVersion current = history == null ? null : history.getCurrentVersion();
		return current == null ? 0L : current.getBlocks().size();
	}

	public long getNitriteId() {
		return getInode();
	}

	/** The parent link of a child named name under a folder with the given link. */
	public static CacheValue parentLinkOf(CacheValue folderLink, String name) {
		return folderLink == null ? null : new CacheValue(folderLink.getFirst(), folderLink.getSecond());
	}

	public void setParentLink(CacheValue parent) {
		setParentPointer(parent);
	}

	public CacheValue getLockInfo() {
		return getParentPointer();
	}

	public CacheValue getLinkInode() {
		return getPointer();
	}

	public FileHistory getObjects() {
		return history;
	}

	public void setObjects(FileHistory objects) {
		setHistory(objects);
	}

	public FileNode getNodeRecord() {
		flush();
		return this;
	}

	public void saveXAttrs(Map<String, byte[]> xattrs, boolean markDirty) {
		saveXattrs(xattrs, markDirty);
	}

	/** Copies the times, attributes and history of src into this node. */
	public void copyFrom(FileNode src) {
		synchronized (lock) {
			this.mtime = src.mtime;
			this.atime = src.atime;
			metadata.setMode(src.metadata.getMode());
			metadata.setXattrs(new HashMap<>(src.metadata.getXattrs()));
			metadata.setSize(src.metadata.getSize());
			if (src.history != null) {
				this.history = src.history.copyShallow();
			}
			this.dirty = true;
		}
	}

	/** A copy of this node for the trash tree, under the trash counterpart of its inode. */
	public FileNode createTrashCopy() {
		FileNode copy = new FileNode(io.zalnetia.TrashInodes.trashInode(getInode()), getName(), getType(),
				metadata.getMode(), getCtime(), mtime, atime, getParentPointer(), namespace, creator);
		copy.copyFrom(this);
		copy.setDtime(getDtime());
		copy.setPath(path);
		return copy;
	}

	// ---- fragments of a fragment root ----

	public Integer lookupFlatIndex(String name) {
		return getFragmentIndex(name);
	}

	public Integer getFragmentKey(String name) {
		return getFragmentIndex(name);
	}

	/** Index of the fragment a new child named name is written to. */
	public int getWriteFragmentIndex(String name) {
		Integer idx = getFragmentIndex(name);
		if (idx != null) {
			return idx;
		}
		return flatIndexOf(name);
	}

	/** Index of the fragment a child renamed from oldName to newName ends up in. */
	public int getRenameFragmentIndex(String oldName, String newName) {
		Integer idx = getFragmentIndex(newName);
		return idx != null ? idx : getWriteFragmentIndex(newName);
	}

	/** Records the highest fragment index in use. */
	public void setFragmentIndex(int index) {
		if (index > highestFragmentIndex) {
			highestFragmentIndex = index;
		}
	}

	private int nextFragmentIndex() {
		int last = fragments.isEmpty() ? -1 : fragments.lastKey();
		setFragmentIndex(last);
		return highestFragmentIndex + 1;
	}

	public Fragment createRootFragment(String parentKey) {
		Fragment fragment = new Fragment(this, getInode(), 0, parentKey);
		setRootNode(fragment);
		fragments.put(fragment.getIndex(), fragment);
		setFragmentIndex(0);
		dirty = true;
		return fragment;
	}

	public Fragment createFragment(String parentKey) {
		Fragment fragment = new Fragment(this, getInode(), nextFragmentIndex(), parentKey);
		fragments.put(fragment.getIndex(), fragment);
		setFragmentIndex(fragment.getIndex());
		dirty = true;
		return fragment;
	}

	/**
	 * Splits the range of the fragment at index at the child whose link id is splitKey: the tail
	 * goes to a new fragment under parentKey, which is returned. With atHead the split child stays
	 * in the head part.
	 */
	public Fragment createFragment(String parentKey, int index, Long splitKey, Boolean atHead) {
		Fragment fragment = new Fragment(this, getInode(), nextFragmentIndex(), parentKey);
		childMap().reassignKey(index, fragment.getIndex(), splitKey, atHead);
		fragments.put(fragment.getIndex(), fragment);
		setFragmentIndex(fragment.getIndex());
		childrenChanged = true;
		dirty = true;
		return fragment;
	}

	public Fragment getFragmentRef() {
		return rootFragment;
	}

	/** The fragment index of this root as a record that stands in for it once it is unloaded. */
	public FragmentRecord toFragmentRecord() {
		FragmentIndex index = isFile() ? new FragmentIndex() : childMap().buildIndex();
		return new FragmentRecord(getInode(), index, Math.max(highestFragmentIndex, fragments.isEmpty() ? 0 : fragments.lastKey()));
	}

	public FragmentRecord toPseudoRootNode() {
		return toFragmentRecord();
	}

	/** Whether the key ranges of the fragments overlap or leave out part of the names. */
	public boolean hasBrokenFragmentRange() {
		if (isFile()) {
			return false;
		}
		StringBounds previous = null;
		for (StringBounds bounds : getFragmentEntries().keySet()) {
			if (previous != null && previous.getMax() != null && bounds.getMin() != null
					&& previous.getMax().compareTo(bounds.getMin()) >= 0) {
				return true;
			}
			previous = bounds;
		}
		return false;
	}

	public boolean needsRangeFix() {
		return hasBrokenFragmentRange();
	}

	/** Drops the entries of deleted children in the fragment at index; true when any went. */
	public boolean pruneDeletedChildren(int index) {
		boolean removed = false;
		for (Map.Entry<String, CacheValue> e : new ArrayList<>(getChildRange(index).entrySet())) {
			if (namespace.getMetadataStore().getRepository().loadNode(e.getValue().getNodeId(), true) == null) {
				removed |= removeChild(e.getKey(), true, null) != null;
			}
		}
		return removed;
	}

	/** Clears the children entries when keep is false, queuing the changes into the batch. */
	public void setChildKeys(boolean keep, BatchWriter batch) {
		if (!keep) {
			clearChildren(true, batch);
		}
	}

	/** Drops the child entry named name; the caller holds this folder's handle. */
	public void reattachTo(String name, boolean markDirty, FolderHandle handle) {
		removeChild(name, markDirty, handle);
	}

	public void bindFolder(String name, boolean markDirty, FolderHandle handle) {
		removeChild(name, markDirty, handle);
	}

	public void setParentFolder(String name, boolean markDirty, FolderHandle handle) {
		removeChild(name, markDirty, handle);
	}

	/** The child nodes of a folder and their inodes, loaded from the repository. */
	public record Descendants(List<FileNode> nodes, List<Inode> inodes) {
		public List<FileNode> getNodes() {
			return nodes;
		}

		public List<Inode> getInodes() {
			return inodes;
		}
	}

	public Descendants getPendingPaths() {
		List<FileNode> nodes = new ArrayList<>();
		List<Inode> inodes = new ArrayList<>();
		for (CacheValue child : getChildren().values()) {
			inodes.add(new Inode(child.getInode()));
			FileNode node = namespace.getMetadataStore().getRepository().loadNode(child.getNodeId(), true);
			if (node != null) {
				nodes.add(node);
			}
		}
		return new Descendants(nodes, inodes);
	}

	/** A stable digest of the node's stored fields. */
	public String getHash() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (JsonGenerator generator = JSON.getFactory().createGenerator(out)) {
				writeTo(generator);
			}
			byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(out.toByteArray());
			return java.util.HexFormat.of().formatHex(digest);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FileNode other && getInode() == other.getInode();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(getInode());
	}

	// ---- S3 object state ----------------------------------------------------------------------

	/** The S3 bucket of an object is the namespace of the volume that holds it. */
	public DirectoryNamespace getBucket() {
		return namespace;
	}

	/**
	 * A file whose current data is all in cloud storage, where an archive storage class may hold it;
	 * only such a file can need a rehydration, whose state the cloud reports.
	 */
	public boolean isArchived() {
		FileVersion current = getCurrentVersion();
		return isFile() && current != null && !current.getObjects().isEmpty() && !current.hasLocalBlocks();
	}

	/** A file has an object lock when a version carries a lock conf or its path has an immutability entry. */
	public boolean hasObjectLock() {
		if (isDirectory()) {
			return false;
		}
		return (namespace != null && namespace.hasImmutability(getPath()))
				|| getFileVersions().stream().anyMatch(v -> v.getObjectLockConfiguration() != null);
	}

	/** Writes the changed version history back into the stored metadata. */
	public void refreshMetadata() {
		flush();
	}

	public ConcurrentSkipListSet<BlockOffsetInfo> getPartOffsets() {
		return getPartOffsets(getCurrentVersion());
	}

	/** The part offsets of a version that a multipart upload wrote, kept under its inode; else null. */
	public ConcurrentSkipListSet<BlockOffsetInfo> getPartOffsets(FileVersion version) {
		byte[] stored = getXAttrs().get(PART_OFFSETS + (version == null ? getInode() : version.getInodeNumber()));
		if (stored == null) {
			return null;
		}
		ConcurrentSkipListSet<BlockOffsetInfo> partOffsets = new ConcurrentSkipListSet<>();
		for (String part : new String(stored, StandardCharsets.US_ASCII).split(",")) {
			String[] at = part.split(":");
			partOffsets.add(new BlockOffsetInfo(Long.parseLong(at[0]), Integer.parseInt(at[1])));
		}
		return partOffsets;
	}

	/** The time stamped on the node by setTimestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** The offset an open file was last written at. */
	public void setOffset(long offset) {
		this.writeOffset = offset;
	}

	/** The block index an open file was last written at. */
	public void setIndex(int index) {
		this.writeIndex = index;
	}

	/** The start offsets of the blocks of a completed multipart upload, in offset order. */
	public void setPartOffsets(ConcurrentSkipListSet<BlockOffsetInfo> partOffsets) {
		FileVersion version = getCurrentVersion();
		// kept as "offset:block" pairs in an xattr named by the version's inode, which the node's stored forms carry
		setXAttr(PART_OFFSETS + (version == null ? getInode() : version.getInodeNumber()), partOffsets.stream().map(p -> p.getOffset() + ":" + p.getBlockNumber())
				.collect(Collectors.joining(",")).getBytes(StandardCharsets.US_ASCII), true);
	}

	/**
	 * Retires a version at removedTime: it moves behind the versions still live and is stamped
	 * with that time. Returns its former index, or -1 when the node does not hold it.
	 */
	public int allocateVersionIndex(FileVersion version, long removedTime, boolean markDirty) {
		synchronized (lock) {
			int former = history == null ? -1 : history.moveAfterPinned(version);
			if (former != -1) {
				version.setRemovedTime(removedTime);
				if (markDirty) {
					dirty = true;
				}
			}
			return former;
		}
	}

	@Override
	public String toString() {
		return "FileNode[inode=" + getInode() + ", name=" + getName() + ", type=" + getType() + ", path=" + path + "]";
	}
}
