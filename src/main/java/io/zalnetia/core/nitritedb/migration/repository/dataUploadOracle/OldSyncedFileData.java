package io.zalnetia.core.nitritedb.migration.repository.dataUploadOracle;

import io.zalnetia.core.nitritedb.migration.repository.metadata.OldDataObjectMetadata;

import java.util.Map;

/**
 * Per-version upload state. numOfUploadedDataObjects counts blocks already in the cloud and is
 * compared against the map size.
 */
public class OldSyncedFileData {

    public static final String ORIGINAL_CLASS_NAME
            = "org.zalnetia.core.nitritedb.metadata.SyncedFileData";

    // file size in bytes
    private long totalSize;

    // Block metadata
    private Map<Integer, OldDataObjectMetadata> newDataObjects;

    private int numOfUploadedDataObjects;

    public OldSyncedFileData() {
    }

    public OldSyncedFileData(long size, Map<Integer, OldDataObjectMetadata> newDataObjects) {
        this.totalSize = size;
        this.newDataObjects = newDataObjects;
        this.numOfUploadedDataObjects = 0;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * This will change the block before it is uploaded.
     * For example this could be a modified or truncated block.
     *
     * @param blockIndex cid
     * @param fileBlock block
     * @return old block metadata
     */
    public OldDataObjectMetadata setBlockBeingSynced(int blockIndex,
                                                     OldDataObjectMetadata fileBlock) {
        // Check to see if we already have the block
        final OldDataObjectMetadata existingBlock = this.newDataObjects.get(blockIndex);
        if (existingBlock != null) {
            // Only change the block if we have an older one
            if (existingBlock.getVersion() > fileBlock.getVersion()) {
                return fileBlock;
            }
        }

        // put the block and see if we have changed one already.
        final OldDataObjectMetadata existingData =
                this.newDataObjects.put(blockIndex, fileBlock);
        if (existingData != null) {
            // Reduce the upload block count if the block is uploaded.
            if (existingData.isInCloud()) {
                this.numOfUploadedDataObjects--;
            }
        }
        return existingData;
    }

    /**
     * This is for merging local data into an version already uploaded.
     *
     * @param cid   cid
     * @param block block
     * @return old block
     */
    public OldDataObjectMetadata mergeBlockUploaded(int cid, OldDataObjectMetadata block) {
        return this.newDataObjects.put(cid, block);
    }

    public Map<Integer, OldDataObjectMetadata> getUploadedDataObjects() {
        return newDataObjects;
    }

    /**
     * True only when every block in the map has been counted as uploaded. An empty map with a
     * count of 0 gives true.
     */
    public boolean isAllDataUploaded() {
        return this.numOfUploadedDataObjects == newDataObjects.size();
    }

    /**
     * Number of data blocks uploaded.
     *
     * @return records the number of already uploaded objects...
     */
    public int getNumberOfUploadedObjects() {
        return this.numOfUploadedDataObjects;
    }

    /**
     * Method to discard a data object that is already uploaded.
     *
     * @param blockIndex cid
     * @param block block
     */
    public void discardUploadedDataObject(int blockIndex, OldDataObjectMetadata block) {
        final OldDataObjectMetadata chunk = this.newDataObjects.get(blockIndex);

        if (chunk != null) {
            // Only discard if the versions match. We might have a newer version locally.
            if (chunk.getVersion() == block.getVersion()) {
                this.newDataObjects.remove(blockIndex);
                this.numOfUploadedDataObjects--;
            }
        }
    }

    /**
     * Method to discard a data object.
     *
     * @param blockIndex CID
     * @param block Data block (CID, key)
     */
    public void discardDataObject(int blockIndex, OldDataObjectMetadata block) {
        final OldDataObjectMetadata chunk = this.newDataObjects.get(blockIndex);

        if (chunk != null) {
            // Only discard if the versions match. We might have a newer version locally.
            if (chunk.getVersion() == block.getVersion()) {
                this.newDataObjects.remove(blockIndex);

                if (chunk.isInCloud()) {
                    this.numOfUploadedDataObjects--;
                }
            }
        }
    }

    @Override
    public String toString() {
        return "{" +
                "totalSize=" + totalSize +
                ", newDataObjects=" + newDataObjects +
                ", numOfUploadedDataObjects=" + numOfUploadedDataObjects;
    }
}
