package io.zalnetia;

import io.zalnetia.communication.OutdatedMetadataError;
import io.zalnetia.core.configuration.zalnetia.accessibility.VolumeConfiguration;
import io.zalnetia.core.rocksdb.repository.blockAggregation.AggregationFragment;
import io.zalnetia.core.rocksdb.repository.immutability.ModifyMode;
import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.FileHistory;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.Inode;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.SecretKey;

public class RepositoryState
{
  private FileNode metadata;
  private long timestamp;
  private boolean changePending;
  private boolean flushPending;
  private boolean locked;
  private volatile boolean idle;
  private boolean enabled;
  private boolean paused;
  private final ReentrantReadWriteLock lock;
  private Boolean cachedFlag;
  private ModifyMode modifyMode;
  private boolean marked;
  private final Set<Long> activeIds;
  private final VolumeConfiguration accessibility;
  private volatile boolean closing;
  private boolean suspended;
  private volatile boolean accepting;
  private volatile boolean scheduled;
  private volatile boolean ready;
  private final AtomicInteger activeOperations = new AtomicInteger();
  private volatile boolean forced;

  public RepositoryState(FileNode metadata, VolumeConfiguration accessibility, boolean lazyLock)
  {
    this.metadata = metadata;
    this.timestamp = metadata.getTimestamp();
    this.locked = false;
    this.changePending = false;
    this.flushPending = false;
    this.idle = true;
    this.enabled = true;
    this.paused = false;
    this.lock = new ReentrantReadWriteLock(true);
    this.cachedFlag = lazyLock ? null : fetchFlag(metadata);
    this.activeIds = ConcurrentHashMap.newKeySet();
    this.accessibility = accessibility;
    this.suspended = false;
    this.scheduled = false;
    this.ready = false;
    this.accepting = true;
    this.closing = false;
    this.forced = false;
  }

  public boolean getIdle()
  {
    return idle;
  }

  public void setIdle(boolean idle)
  {
    this.idle = idle;
  }

  public boolean getCachedFlag()
  {
    Boolean flag = this.cachedFlag;
    if (flag == null)
    {
      flag = fetchFlag(metadata);
      this.cachedFlag = flag;
    }
    return flag;
  }

  private static boolean fetchFlag(FileNode metadata)
  {
    return metadata.hasObjectLock();
  }

  public boolean getEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public boolean getPaused()
  {
    return paused;
  }

  public void setPaused(boolean paused)
  {
    this.paused = paused;
  }

  public String getDbName()
  {
    return metadata.getNamespaceId();
  }

  public long getDataSize()
  {
    return metadata.getDataSize();
  }

  public Inode getStorageInfo()
  {
    return metadata.getCurrentVersion().getInode();
  }

  public BlockMetadata getBlockMetadata(int index)
  {
    return metadata.getBlock(index);
  }

  public long readStoredTimestamp()
  {
    return metadata.getTimestamp();
  }

  public void updateSize(long size)
  {
    metadata.setDataSize(size);
  }

  public void updateOffset(long offset)
  {
    metadata.setOffset(offset);
  }

  public void updateIndex(int index)
  {
    metadata.setIndex(index);
  }

  public SecretKey getSecretKey()
  {
    return metadata.getCurrentVersion().getInodeOrigin();
  }

  public boolean getLocked()
  {
    return locked;
  }

  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }

  public boolean consumeChangePending()
  {
    boolean pending = this.changePending;
    this.changePending = false;
    return pending;
  }

  public boolean getChangePending()
  {
    return changePending;
  }

  public void markChangePending()
  {
    this.changePending = true;
  }

  public boolean consumeFlushPending()
  {
    boolean pending = this.flushPending;
    this.flushPending = false;
    return pending;
  }

  public boolean getFlushPending()
  {
    return flushPending;
  }

  public void markFlushPending()
  {
    this.flushPending = true;
  }

  public boolean hasNoActiveIds()
  {
    return activeIds.isEmpty();
  }

  public int countActiveIds()
  {
    return activeIds.size();
  }

  public long registerActiveId()
  {
    long id = IdGenerator.nextId();
    activeIds.add(id);
    return id;
  }

  public void unregisterActiveId(long id)
  {
    activeIds.remove(id);
  }

  public boolean isActiveId(long id)
  {
    return activeIds.contains(id);
  }

  public ModifyMode getModifyMode()
  {
    return modifyMode;
  }

  public void setModifyMode(ModifyMode modifyMode)
  {
    this.modifyMode = modifyMode;
  }

  public boolean getMarked()
  {
    return marked;
  }

  public void setMarked(boolean marked)
  {
    this.marked = marked;
  }

  public FileNode getMetadata()
  {
    return metadata;
  }

  public void setMetadata(FileNode metadata)
  {
    this.metadata = metadata;
  }

  public Map<Integer, BlockMetadata> getBlockEntries()
  {
    return metadata.getCurrentVersion().getBlocks();
  }

  public ConcurrentSkipListSet<BlockOffsetInfo> getSortedEntries()
  {
    return metadata.getPartOffsets();
  }

  public FileHistory getHeader()
  {
    return metadata.getHistory();
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public ReentrantReadWriteLock getLock()
  {
    return lock;
  }

  public long getEntryValue(int i)
  {
    return getBlockEntries().get(i) == null ? -1 : getBlockEntries().get(i).getVersion();
  }

  public VolumeConfiguration getAccessibility()
  {
    return accessibility;
  }

  public boolean getScheduled()
  {
    return scheduled;
  }

  public void setScheduled(boolean scheduled)
  {
    this.scheduled = scheduled;
  }

  public boolean getReady()
  {
    return ready;
  }

  public void setReady(boolean ready)
  {
    this.ready = ready;
  }

  public boolean getAccepting()
  {
    return accepting;
  }

  public void setAccepting(boolean accepting)
  {
    if (accepting)
    {
      return;
    }
    this.accepting = false;
  }

  public boolean getSuspended()
  {
    return suspended;
  }

  public void setSuspended(boolean suspended)
  {
    this.suspended = suspended;
  }

  public boolean getClosing()
  {
    return closing;
  }

  public void setClosing(boolean closing)
  {
    this.closing = closing;
  }

  public boolean hasActiveOperations()
  {
    return activeOperations.get() > 0;
  }

  /**
   * Marks the repository as busy with one more active operation.
   */
  public void beginOperation()
  {
    activeOperations.incrementAndGet();
  }

  /**
   * Marks one operation as finished; the counter never drops below zero.
   * When it reaches zero, the repository is marked idle.
   */
  public void endOperation()
  {
    if (activeOperations.updateAndGet(v -> v > 0 ? v - 1 : 0) == 0)
    {
      this.idle = true;
    }
  }

  public int getActiveOperations()
  {
    return activeOperations.get();
  }

  public boolean getForced()
  {
    return forced;
  }

  /**
   * Whether there are active operations and the repository is either not idle
   * or forced.
   */
  public boolean isBusy()
  {
    return hasActiveOperations() && (!this.idle || forced);
  }

  public void setForced(boolean forced)
  {
    this.forced = forced;
  }

  /**
   * Reads the aggregation fragment stored at the given path.
   */
  public AggregationFragment readBlock(String path) throws ErrorException, OutdatedMetadataError, IOException
  {
    return readBlock(AggregationKey.parse(path));
  }

  /**
   * Reads the aggregation fragment referenced by the given aggregation key.
   */
  public AggregationFragment readBlock(AggregationKey key) throws ErrorException, OutdatedMetadataError, IOException
  {
    try
    {
      return metadata.getNamespace().getMetadataStore().getRepository().findBlockAggregation(key);
    }
    catch (DetailedException e)
    {
      throw new ErrorException(e.getDetail());
    }
  }
}
