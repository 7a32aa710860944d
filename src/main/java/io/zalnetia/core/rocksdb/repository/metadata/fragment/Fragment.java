/*
 * Holds one fragment's persisted metadata together with in-memory state: the root node, counters
 * for local and uploaded edits, flags for garbage collection, pinning and hiding, and a reader
 * count. Setters change the wrapped FragmentMetadata inside a monitor on the interned lock key and
 * record each changed field in an EnumSet. writeTo copies every field to a target metadata object
 * and flushDirtyTo copies only the recorded fields; both then clear the set. Upload tracking
 * compares localVersion, raised per edit, with lastUploadedLocalVersion, set by markUploaded,
 * which also settles the dirty-for-write flag. A separate ReentrantLock guards the download check
 * in acquireOrThrow and tryAcquireReference, which take a reader reference only while the fragment
 * is downloaded.
 */
package io.zalnetia.core.rocksdb.repository.metadata.fragment;

import io.zalnetia.common.util.LocalTimeUtil;
import io.zalnetia.core.directoryService.DirectoryMetadataCodec;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.TrashInodes;

import java.time.Instant;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Java metadata object representing Fragments of the repository.
 */
public class Fragment {

	/**
	 * Persisted state; the setters below change it while holding the lockKey monitor and record
	 * the change in dirtyFields, except setCloudVersion, which records nothing.
	 */
	private final FragmentMetadata metadata;

	private final long inode;

	private final int index;

	/**
	 * Counts local edits; incrementLocalVersion raises it and hasLocalChanges compares it with
	 * lastUploadedLocalVersion. Both start at 0 in every constructor, so a new fragment reports no
	 * local changes.
	 */
	private volatile long localVersion;

	/**
	 * Highest local version counted as uploaded, set by markUploaded and setVersionsAndMergeInfo;
	 * it lives outside metadata, so neither writeTo nor flushDirtyTo copies it.
	 */
	private volatile long lastUploadedLocalVersion;

	private volatile boolean detached;

	/**
	 * Null unless passed to the statistics constructor or to setVersionsAndMergeInfo; not part of
	 * metadata.
	 */
	private volatile StringBounds mergeInfo;

	private volatile FileNode rootNode;

	private volatile FragmentRecord pseudoRootNode;

	/**
	 * Interned, so every Fragment with the same key synchronizes on one String object, and
	 * getLockKey lets outside code hold that same monitor.
	 */
	private final String lockKey;

	/**
	 * Fields changed since the last writeTo or flushDirtyTo; an EnumSet is not thread-safe, so
	 * every access after construction happens inside synchronized (lockKey).
	 */
	private final Set<UpdateFields> dirtyFields;

	private volatile Instant lastAccessTime;

	/**
	 * Distinct from the lockKey monitor; it is held around the download checks in
	 * isDownloadedLocked, acquireOrThrow and tryAcquireReference, and acquireLock/releaseLock
	 * expose it to callers.
	 */
	private final Lock lock;

	private volatile boolean beingGCed;

	private volatile boolean gcMarked;

	/**
	 * No constructor assigns it, so it starts false as the Java default.
	 */
	private volatile boolean pinned;

	private volatile boolean hidden;

	/**
	 * Reader references: acquireOrThrow, tryAcquireReference and addReference raise it;
	 * releaseReference and dropReference lower it with no check against zero.
	 */
	private final AtomicLong readerCount;

	/**
	 * For a fragment whose root node is in memory: rootNode is required, the fragment starts
	 * marked downloaded, and cloud version and write proof stay 0.
	 */
	public Fragment(FileNode rootNode, long inode, int index, String parentKey) {
		this.metadata = new FragmentMetadata(DirectoryMetadataCodec.formatKey(inode, index));
		this.metadata.setParentKey(parentKey);
		this.metadata.setDownloaded(true);
		this.inode = inode;
		this.index = index;
		this.localVersion = 0;
		this.lastUploadedLocalVersion = 0;
		this.mergeInfo = null;
		this.rootNode = Objects.requireNonNull(rootNode);
		this.pseudoRootNode = null;
		this.detached = false;
		this.lockKey = ("fr_db_update" + this.metadata.getKey()).intern();
		// Starts empty in every constructor even though metadata values were just set, so
		// flushDirtyTo returns false until a setter runs.
		this.dirtyFields = EnumSet.noneOf(UpdateFields.class);
		this.lastAccessTime = Instant.now();
		this.lock = new ReentrantLock();
		this.beingGCed = false;
		this.gcMarked = false;
		this.hidden = false;
		this.readerCount = new AtomicLong(0L);
	}

	/**
	 * Takes a known cloud version and write proof; rootNode may be null here, and downloaded keeps
	 * the FragmentMetadata default of false.
	 */
	public Fragment(FileNode rootNode, long inode, int index, long cloudVersion, long writeProof, String parentKey) {
		this.metadata = new FragmentMetadata(DirectoryMetadataCodec.formatKey(inode, index));
		this.metadata.setCloudVersion(cloudVersion);
		this.metadata.setWriteProof(writeProof);
		this.metadata.setParentKey(parentKey);
		this.inode = inode;
		this.index = index;
		this.localVersion = 0;
		this.lastUploadedLocalVersion = 0;
		this.mergeInfo = null;
		this.rootNode = rootNode;
		this.pseudoRootNode = null;
		this.detached = false;
		this.lockKey = ("fr_db_update" + this.metadata.getKey()).intern();
		this.dirtyFields = EnumSet.noneOf(UpdateFields.class);
		this.lastAccessTime = Instant.now();
		this.lock = new ReentrantLock();
		this.beingGCed = false;
		this.gcMarked = false;
		this.hidden = false;
		this.readerCount = new AtomicLong(0L);
	}

	/**
	 * Rebuilds a fragment from stored statistics with no root node; mergeInfo is required and
	 * downloaded stays false.
	 */
	public Fragment(long inode, int index, long cloudVersion, long writeProof, String parentKey, StringBounds mergeInfo,
			long namespaceSize, long versioningSize, long nextDtimeToExpire, long lastModified, int numOfFiles,
			long numOfDataObjects, long trashVersionsSize) {
		this.metadata = new FragmentMetadata(DirectoryMetadataCodec.formatKey(inode, index));
		this.metadata.setCloudVersion(cloudVersion);
		this.metadata.setWriteProof(writeProof);
		this.metadata.setParentKey(parentKey);
		this.metadata.setNamespaceSize(namespaceSize);
		this.metadata.setVersioningSize(versioningSize);
		this.metadata.setNextDtimeToExpire(nextDtimeToExpire);
		this.metadata.setLastModified(lastModified);
		this.metadata.setNumOfFiles(numOfFiles);
		this.metadata.setNumOfDataObjects(numOfDataObjects);
		this.metadata.setTrashVersionsSize(trashVersionsSize);
		this.inode = inode;
		this.index = index;
		this.localVersion = 0;
		this.lastUploadedLocalVersion = 0;
		this.mergeInfo = Objects.requireNonNull(mergeInfo);
		this.rootNode = null;
		this.pseudoRootNode = null;
		this.detached = false;
		this.lockKey = ("fr_db_update" + metadata.getKey()).intern();
		this.dirtyFields = EnumSet.noneOf(UpdateFields.class);
		this.lastAccessTime = Instant.now();
		this.lock = new ReentrantLock();
		this.beingGCed = false;
		this.gcMarked = false;
		this.hidden = false;
		this.readerCount = new AtomicLong(0L);
	}

	/**
	 * Uses the given metadata object itself, so later edits through this Fragment change it; inode
	 * and index are parsed back out of its key.
	 */
	public Fragment(FragmentMetadata metadata, Instant lastAccessTime) {
		this.metadata = Objects.requireNonNull(metadata);
		this.inode = DirectoryMetadataCodec.parseKeyId(metadata.getKey());
		this.index = DirectoryMetadataCodec.parseKeyIndex(metadata.getKey());
		this.localVersion = 0;
		this.lastUploadedLocalVersion = 0;
		this.mergeInfo = null;
		this.rootNode = null;
		this.pseudoRootNode = null;
		this.detached = false;
		this.lockKey = ("fr_db_update" + metadata.getKey()).intern();
		this.dirtyFields = EnumSet.noneOf(UpdateFields.class);
		this.lastAccessTime = Objects.requireNonNull(lastAccessTime);
		this.lock = new ReentrantLock();
		this.beingGCed = false;
		this.gcMarked = false;
		this.hidden = false;
		this.readerCount = new AtomicLong(0L);
	}

	public FileNode getRootNode() {
		return rootNode;
	}

	public FragmentRecord getPseudoRootNode() {
		return pseudoRootNode;
	}

	public boolean isDetached() {
		return detached;
	}

	/**
	 * Null whenever no root node is attached, which is the case after the last two constructors
	 * until setRootNode runs.
	 */
	public String getPath() {
		if (rootNode == null) {
			return null;
		}
		return rootNode.getPath();
	}

	public String getKey() {
		return metadata.getKey();
	}

	/** The name of the folder it roots, the last element of that folder's path; null without one. */
	public String getName() {
		String path = getPath();
		// Example: "/docs/reports" gives "reports"; a path without '/' has lastIndexOf -1, so
		// substring(0) returns the whole path.
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	public long getInode() {
		return inode;
	}

	public int getIndex() {
		return index;
	}

	public long getCloudVersion() {
		return metadata.getCloudVersion();
	}

	public long getWriteProof() {
		return metadata.getWriteProof();
	}

	public String getParentKey() {
		return metadata.getParentKey();
	}

	public List<String> getChildKeys() {
		return metadata.getChildKeys();
	}

	public long getLocalVersion() {
		return localVersion;
	}

	/**
	 * Example: localVersion 3 and lastUploadedLocalVersion 2 give true; after markUploaded both
	 * are 3 and it gives false.
	 */
	public boolean hasLocalChanges() {
		return localVersion > lastUploadedLocalVersion;
	}

	public boolean isDirtyForWrite() {
		return metadata.isDirtyForWrite();
	}

	public StringBounds getMergeInfo() {
		return mergeInfo;
	}

	public long getNamespaceSize() {
		return metadata.getNamespaceSize();
	}

	public long getVersioningSize() {
		return metadata.getVersioningSize();
	}

	public boolean isDownloaded() {
		return metadata.isDownloaded();
	}

	/**
	 * Reads the flag while holding lock; an interrupt while waiting restores the thread's
	 * interrupt flag and is rethrown as a RuntimeException.
	 */
	public boolean isDownloadedLocked() {
		try {
			acquireLock();
			try {
				return isDownloaded();
			} finally {
				releaseLock();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}

	public Instant getLastAccessTime() {
		return lastAccessTime;
	}

	public long getNextDtimeToExpire() {
		return metadata.getNextDtimeToExpire();
	}

	public long getLastModified() {
		return metadata.getLastModified();
	}

	public boolean isDeletable() {
		return metadata.isDeletable();
	}

	public long getNumOfFiles() {
		return metadata.getNumOfFiles();
	}

	public long getNumOfDataObjects() {
		return metadata.getNumOfDataObjects();
	}

    public boolean isNeedsMerge() {
        return metadata.isNeedsMerge();
    }

    /**
     * Marks NEEDS_MERGE only when the value actually changes, so setting the same value twice
     * leaves nothing to flush.
     */
    public void setNeedsMerge(boolean needsMerge) {
        synchronized (lockKey) {
            if (metadata.isNeedsMerge() != needsMerge) {
                metadata.setNeedsMerge(needsMerge);
                dirtyFields.add(UpdateFields.NEEDS_MERGE);
            }
        }
    }

	public long getTrashVersionsSize() {
		return metadata.getTrashVersionsSize();
	}

	/**
	 * Interruptible; each successful call must be paired with releaseLock on the same thread,
	 * because ReentrantLock.unlock throws IllegalMonitorStateException for a thread that does not
	 * hold it.
	 */
	public void acquireLock() throws InterruptedException {
		lock.lockInterruptibly();
	}

	public void releaseLock() {
		lock.unlock();
	}

	public boolean isBeingGCed() {
		return beingGCed;
	}

	public boolean isGcMarked() {
		return gcMarked;
	}

	/**
	 * Returns the type of fragment (live or trash) based on the inode.
	 */
	public FragmentType getType() {
		// Derived from the inode on each call rather than stored.
		return TrashInodes.isTrash(inode) ? FragmentType.TRASH : FragmentType.LIVE;
	}

	public void setBeingGCed(boolean beingGCed) {
		this.beingGCed = beingGCed;
	}

	public void setGcMarked(boolean gcMarked) {
		this.gcMarked = gcMarked;
	}

	public void setRootNode(FileNode rootNode) {
		this.rootNode = rootNode;
	}

	public void setPseudoRootNode(FragmentRecord pseudoRootNode) {
		this.pseudoRootNode = pseudoRootNode;
	}

	public void setDetached(boolean detached) {
		this.detached = detached;
	}

	public void setLastAccessTime(Instant lastAccessTime) {
		this.lastAccessTime = Objects.requireNonNull(lastAccessTime);
	}

	/**
	 * Both values and both dirty marks change inside one monitor block, and flushDirtyTo holds the
	 * same monitor, so a flush never carries one without the other.
	 */
	public void setCloudVersionAndWriteProof(long cloudVersion, long writeProof) {
		synchronized (lockKey) {
			metadata.setCloudVersion(cloudVersion);
			metadata.setWriteProof(writeProof);
			dirtyFields.add(UpdateFields.CLOUD_VERSION);
			dirtyFields.add(UpdateFields.WRITE_PROOF);
		}
	}

	/**
	 * The cloud values go into metadata and are marked dirty, while lastUploadedLocalVersion and
	 * mergeInfo stay in memory only; unlike markUploaded, dirtyForWrite is left unchanged.
	 */
	public void setVersionsAndMergeInfo(long cloudVersion, long writeProof, long lastUploadedLocalVersion,
			StringBounds mergeInfo) {
		synchronized (lockKey) {
			metadata.setCloudVersion(cloudVersion);
			metadata.setWriteProof(writeProof);
			this.lastUploadedLocalVersion = lastUploadedLocalVersion;
			this.mergeInfo = mergeInfo;
			dirtyFields.add(UpdateFields.CLOUD_VERSION);
			dirtyFields.add(UpdateFields.WRITE_PROOF);
		}
	}

	/**
	 * Marks no field dirty, so the new value reaches a target only through writeTo or a later call
	 * that marks CLOUD_VERSION.
	 */
	public void setCloudVersion(long cloudVersion) {
		synchronized (lockKey) {
			metadata.setCloudVersion(cloudVersion);
		}

	}

	public void setParentKey(String parentKey) {
		synchronized (lockKey) {
			metadata.setParentKey(parentKey);
			dirtyFields.add(UpdateFields.PARENT_KEY);
		}
	}

	public void addChildKey(String childKey) {
		synchronized (lockKey) {
			// Check and add run under one monitor, so two callers adding the same key add it once;
			// a key already present marks nothing.
			if (!metadata.getChildKeys().contains(childKey)) {
				metadata.getChildKeys().add(childKey);
				dirtyFields.add(UpdateFields.CHILD_KEYS);
			}
		}
	}

	public void removeChildKey(String childKey) {
		synchronized (lockKey) {
			// CHILD_KEYS is marked only when remove found the key.
			if (metadata.getChildKeys().remove(childKey)) {
				dirtyFields.add(UpdateFields.CHILD_KEYS);
			}
		}
	}

	/**
	 * ++ on a volatile is a read followed by a write, so the monitor keeps concurrent increments
	 * from losing a count.
	 */
	public void incrementLocalVersion() {
		synchronized (lockKey) {
			++localVersion;
		}
	}

	/**
	 * Counts every edit up to the current localVersion as uploaded, which clears dirtyForWrite.
	 */
	public void markUploaded() {
		markUploaded(localVersion);
	}

	/**
	 * As markUploaded, but only the edits up to uploadedLocalVersion (the version the upload was
	 * serialized from) count as uploaded: a later edit keeps the fragment changed and dirty.
	 */
	public void markUploaded(long uploadedLocalVersion) {
		synchronized (lockKey) {
			lastUploadedLocalVersion = uploadedLocalVersion;
			// Example: localVersion 5 and an upload serialized at 4 set lastUploadedLocalVersion
			// to 4 and dirtyForWrite to true, since 5 > 4; with 4 and 4 it becomes false.
			setDirtyForWrite(localVersion > uploadedLocalVersion);
		}
	}

	/**
	 * Returns true only when the flag changed, and only then marks DIRTY_FOR_WRITE.
	 */
	public boolean setDirtyForWrite(boolean dirtyForWrite) {
		synchronized (lockKey) {
			if (dirtyForWrite != metadata.isDirtyForWrite()) {
				metadata.setDirtyForWrite(dirtyForWrite);
				dirtyFields.add(UpdateFields.DIRTY_FOR_WRITE);
				return true;
			}
			return false;
		}
	}

	public void setNamespaceSize(long namespaceSize) {
		synchronized (lockKey) {
			metadata.setNamespaceSize(namespaceSize);
			dirtyFields.add(UpdateFields.NAMESPACE_SIZE);
		}
	}

	/**
	 * Clamps at zero: a size of 100 with delta -150 is stored as 0, not -50.
	 */
	public void addNamespaceSize(long delta) {
		synchronized (lockKey) {
			var newSize = metadata.getNamespaceSize() + delta;
			if (newSize < 0) {
				newSize = 0L;
			}
			metadata.setNamespaceSize(newSize);
			dirtyFields.add(UpdateFields.NAMESPACE_SIZE);
		}
	}

	public void setVersioningSize(long versioningSize) {
		synchronized (lockKey) {
			metadata.setVersioningSize(versioningSize);
			dirtyFields.add(UpdateFields.VERSIONING_SIZE);
		}
	}

	/**
	 * Same zero clamp as addNamespaceSize.
	 */
	public void addVersioningSize(long delta) {
		synchronized (lockKey) {
			var newSize = metadata.getVersioningSize() + delta;
			if (newSize < 0) {
				newSize = 0L;
			}
			metadata.setVersioningSize(newSize);
			dirtyFields.add(UpdateFields.VERSIONING_SIZE);
		}
	}

	public void setTrashVersionsSize(long trashVersionsSize) {
		synchronized (lockKey) {
			metadata.setTrashVersionsSize(trashVersionsSize);
			dirtyFields.add(UpdateFields.TRASH_VERSIONS_SIZE);
		}
	}

	/**
	 * Same zero clamp as addNamespaceSize.
	 */
	public void addTrashVersionsSize(long delta) {
		synchronized (lockKey) {
			var newSize = metadata.getTrashVersionsSize() + delta;
			if (newSize < 0) {
				newSize = 0L;
			}
			metadata.setTrashVersionsSize(newSize);
			dirtyFields.add(UpdateFields.TRASH_VERSIONS_SIZE);
		}
	}

	public void setDownloaded(boolean downloaded) {
		synchronized (lockKey) {
			metadata.setDownloaded(downloaded);
			dirtyFields.add(UpdateFields.IS_DOWNLOADED);
		}
	}

	public void setNextDtimeToExpire(long nextDtimeToExpire) {
		synchronized (lockKey) {
			metadata.setNextDtimeToExpire(nextDtimeToExpire);
			dirtyFields.add(UpdateFields.NEXT_DTIME);
		}
	}

	public void setLastModified(long lastModified) {
		synchronized (lockKey) {
			metadata.setLastModified(lastModified);
			dirtyFields.add(UpdateFields.LAST_MODIFIED);
		}
	}

	public void setDeletable(boolean deletable) {
		synchronized (lockKey) {
			if (metadata.isDeletable() != deletable) {
				metadata.setDeletable(deletable);
				dirtyFields.add(UpdateFields.IS_DELETABLE);
			}
		}
	}

	/**
	 * Same zero clamp as addNamespaceSize, applied to the file count.
	 */
	public void addNumOfFiles(long delta) {
		synchronized (lockKey) {
			var newCount = metadata.getNumOfFiles() + delta;
			if (newCount < 0) {
				newCount = 0L;
			}
			metadata.setNumOfFiles(newCount);
			dirtyFields.add(UpdateFields.NUM_FILES);
		}
	}

	public void setNumOfFiles(long numOfFiles) {
		synchronized (lockKey) {
			metadata.setNumOfFiles(numOfFiles);
			dirtyFields.add(UpdateFields.NUM_FILES);
		}
	}

	public void setNumOfDataObjects(long numOfDataObjects) {
		synchronized (lockKey) {
			metadata.setNumOfDataObjects(numOfDataObjects);
			dirtyFields.add(UpdateFields.NUM_DATA_OBJECTS);
		}
	}

	/**
	 * Copies every field, key included, so the target becomes a full snapshot; setChildKeys fills
	 * the target's own list rather than sharing this one. Clearing the dirty set means a later
	 * flushDirtyTo writes only newer changes.
	 */
	public void writeTo(FragmentMetadata metadata) {
		synchronized (lockKey) {
			metadata.setKey(this.metadata.getKey());
			metadata.setCloudVersion(this.metadata.getCloudVersion());
			metadata.setWriteProof(this.metadata.getWriteProof());
			metadata.setParentKey(this.metadata.getParentKey());
			metadata.setChildKeys(this.metadata.getChildKeys());
			metadata.setDirtyForWrite(this.metadata.isDirtyForWrite());
			metadata.setNamespaceSize(this.metadata.getNamespaceSize());
			metadata.setVersioningSize(this.metadata.getVersioningSize());
			metadata.setDownloaded(this.metadata.isDownloaded());
			metadata.setNextDtimeToExpire(this.metadata.getNextDtimeToExpire());
			metadata.setLastModified(this.metadata.getLastModified());
			metadata.setDeletable(this.metadata.isDeletable());
			metadata.setNumOfFiles(this.metadata.getNumOfFiles());
			metadata.setNumOfDataObjects(this.metadata.getNumOfDataObjects());
			metadata.setTrashVersionsSize(this.metadata.getTrashVersionsSize());
			metadata.setNeedsMerge(this.metadata.isNeedsMerge());
			this.dirtyFields.clear();
		}
	}

	/**
	 * Copies only the recorded fields into a target that already holds the older values and never
	 * touches its key. Example: after addChildKey and setLastModified, only child keys and
	 * lastModified are written and true is returned; a second call then returns false.
	 */
	public boolean flushDirtyTo(FragmentMetadata metadata) {
		synchronized (lockKey) {
			if (this.dirtyFields.isEmpty()) {
				return false;
			}

			// EnumSet iterates in declaration order of UpdateFields, so fields are always written
			// in that order.
			for (final var field : this.dirtyFields) {
				switch (field) {
				case CHILD_KEYS -> metadata.setChildKeys(this.metadata.getChildKeys());
				case CLOUD_VERSION -> metadata.setCloudVersion(this.metadata.getCloudVersion());
				case DIRTY_FOR_WRITE -> metadata.setDirtyForWrite(this.metadata.isDirtyForWrite());
              	case IS_DELETABLE -> metadata.setDeletable(this.metadata.isDeletable());
                case IS_DOWNLOADED -> metadata.setDownloaded(this.metadata.isDownloaded());
                case LAST_MODIFIED -> metadata.setLastModified(this.metadata.getLastModified());
                case NAMESPACE_SIZE -> metadata.setNamespaceSize(this.metadata.getNamespaceSize());
                case NEEDS_MERGE -> metadata.setNeedsMerge(this.metadata.isNeedsMerge());
                case NEXT_DTIME -> metadata.setNextDtimeToExpire(this.metadata.getNextDtimeToExpire());
                case NUM_DATA_OBJECTS -> metadata.setNumOfDataObjects(this.metadata.getNumOfDataObjects());
                case NUM_FILES -> metadata.setNumOfFiles(this.metadata.getNumOfFiles());
                case PARENT_KEY -> metadata.setParentKey(this.metadata.getParentKey());	
				case TRASH_VERSIONS_SIZE -> metadata.setTrashVersionsSize(this.metadata.getTrashVersionsSize());
                case VERSIONING_SIZE -> metadata.setVersioningSize(this.metadata.getVersioningSize());
				case WRITE_PROOF -> metadata.setWriteProof(this.metadata.getWriteProof());
                default -> {
                    // No action for unknown fields
                }
				}
			}
			this.dirtyFields.clear();

			return true;
		}
	}

	public String getLockKey() {
		return lockKey;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean hasReaders() {
		return readerCount.get() > 0;
	}

	/**
	 * Both the download check and the increment happen while holding lock; the exception receives
	 * the fragment key as its path.
	 */
	public void acquireOrThrow() {
		try {
			acquireLock();
			try {
				if (!isDownloaded()) {
					throw new FragmentDownloadRequiredException(getKey());
				}
				readerCount.incrementAndGet();
			} finally {
				releaseLock();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same as acquireOrThrow, but returns false instead of throwing when the fragment is not
	 * downloaded.
	 */
	public boolean tryAcquireReference() {
		try {
			acquireLock();
			try {
				if (!isDownloaded()) {
					return false;
				}
				readerCount.incrementAndGet();
				return true;
			} finally {
				releaseLock();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Increments without the lock or the download check that acquireOrThrow applies.
	 */
	public void addReference() {
		readerCount.incrementAndGet();
	}

	public void releaseReference() {
		readerCount.decrementAndGet();
	}

	/**
	 * Same effect as releaseReference.
	 */
	public void dropReference() {
		readerCount.decrementAndGet();
	}

	/** Whether every local edit has been uploaded. */
	public boolean isSynced() {
		return !hasLocalChanges();
	}

	/** The versioning sizes are recomputed while the fragment waits to be written. */
	public boolean needsVersioningCalc() {
		// Example: setVersioningSize(-1) makes this true even when the fragment is not dirty,
		// whereas addVersioningSize never stores a negative value.
		return isDirtyForWrite() || getVersioningSize() < 0L;
	}

	/** A pending upload counts as a local edit; a finished one records the edits as uploaded. */
	public void setUploadPending(boolean pending) {
		if (pending) {
			incrementLocalVersion();
		} else {
			markUploaded();
		}
	}

	/** A fragment created here has nothing to download and is still to be uploaded. */
	public void setCreatedLocally(boolean createdLocally) {
		// false does nothing, so it never clears downloaded or rolls back a version.
		if (createdLocally) {
			setDownloaded(true);
			incrementLocalVersion();
		}
	}

	@Override
	public int hashCode() {
		// Equality and hash use the key only, so two instances for the same key are equal and also
		// share one lockKey monitor.
		return getKey().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Fragment other = (Fragment) obj;
		return Objects.equals(getKey(), other.getKey());
	}

	@Override
	public String toString() {
		return "Fragment [path=" + getPath() + ", key=" + getKey() + ", inode=" + getInode() + ", index=" + getIndex()
				+ ", cloudVersion=" + getCloudVersion() + ", writeProof=" + getWriteProof() + ", parentKey="
				+ getParentKey() + ", childKeys=" + getChildKeys() + ", localVersion=" + getLocalVersion()
				+ ", lastUploadedLocalVersion=" + lastUploadedLocalVersion + ", nsSize="
				+ getNamespaceSize() + ", versioningSize=" + getVersioningSize() + ", trashVersionsSize="
				+ getTrashVersionsSize() + ", needsMerge=" + isNeedsMerge() + ", isDownloaded=" + isDownloaded()
				+ ", hasRootNode=" + (getRootNode() != null) + ", hasPseudoRootNode=" + (getPseudoRootNode() != null)
				+ ", isBeingGCed=" + isBeingGCed() + ", lastAccessTime=" + getLastAccessTime()
				+ ", nextDtimeToExpire=" + LocalTimeUtil.formatMillis(getNextDtimeToExpire())
				+ ", lastModified=" + LocalTimeUtil.formatMillis(getLastModified()) + ", isDeletable=" + isDeletable()
				+ ", numOfFiles=" + getNumOfFiles() + ", numOfDataObjects=" + getNumOfDataObjects() + "]";
	}

	/**
	 * One constant for each FragmentMetadata field except the key; flushDirtyTo maps each one to
	 * its setter.
	 */
	private static enum UpdateFields {
		CLOUD_VERSION, WRITE_PROOF, PARENT_KEY, CHILD_KEYS, DIRTY_FOR_WRITE, NAMESPACE_SIZE, VERSIONING_SIZE,
		IS_DOWNLOADED, NEXT_DTIME, LAST_MODIFIED, IS_DELETABLE, NUM_FILES, NUM_DATA_OBJECTS, TRASH_VERSIONS_SIZE,
		NEEDS_MERGE
	}
}
