/*
 * Holds mutable per-volume state: a last-seen number, a ready flag, a shared cancel flag and block
 * metadata keyed by integer id, each with a plain getter and setter. Fields start as 0, false and
 * null; none is volatile or synchronized, so threads sharing an instance need their own
 * synchronization.
 */
package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class StorageVolumeState {
    private long lastSeen = 0;
    private boolean ready = false;
    private AtomicBoolean cancelFlag = null;
    private Map<Integer, BlockMetadata> metadataById = null;

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public Map<Integer, BlockMetadata> getMetadataById() {
        return metadataById;
    }

    public void setMetadataById(Map<Integer, BlockMetadata> metadataById) {
        this.metadataById = metadataById;
    }

    public AtomicBoolean getCancelFlag() {
        return cancelFlag;
    }

    public void setCancelFlag(AtomicBoolean cancelFlag) {
        this.cancelFlag = cancelFlag;
    }
}
