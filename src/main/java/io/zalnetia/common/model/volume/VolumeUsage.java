/*
 * Holds the storage and download counters of a volume as longs, plus a list of GhostSpaceEntry
 * items, and converts to and from JSON through VolumeUsageConverter. Nothing is computed here:
 * each getter returns exactly what was set or read. Any relation between a total and its parts,
 * such as totalStorageUsed against dataSpace, ghostSpace, versioningSpace and trashSpace, is up to
 * the code that fills the object in.
 */
package io.zalnetia.common.model.volume;

import io.zalnetia.common.model.GhostSpaceEntry;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

/**
 * to save volume information
 *
 */
@DataObject(generateConverter = true)
public class VolumeUsage {

    private long storage;
    private long totalStorageUsed;
    private long dataSpace;
    private long ghostSpace;
    /**
     * The only reference field. The list reference is stored as given, so later changes the caller
     * makes to that list show through getGhostSpaceReleaseInfo.
     */
    private List<GhostSpaceEntry> ghostSpaceReleaseInfo;
    private long versioningSpace;
    private long trashSpace;
    private long downloads;
    private long downloadsUsed;
    private long extraDownloads;
    private long extraDownloadsUsed;

    /**
     * Takes eleven values by position, all longs except the list in fifth place. Swapped arguments
     * of the same type compile without error, so check the order against the field list.
     */
    public VolumeUsage(long storage, long totalStorageUsed, long dataSpace, long ghostSpace, List<GhostSpaceEntry> ghostSpaceReleaseInfo, long versioningSpace, long trashSpace, long downloads, long downloadsUsed, long extraDownloads, long extraDownloadsUsed) {
        this.storage = storage;
        this.totalStorageUsed = totalStorageUsed;
        this.dataSpace = dataSpace;
        this.ghostSpace = ghostSpace;
        this.ghostSpaceReleaseInfo = ghostSpaceReleaseInfo;
        this.versioningSpace = versioningSpace;
        this.trashSpace = trashSpace;
        this.downloads = downloads;
        this.downloadsUsed = downloadsUsed;
        this.extraDownloads = extraDownloads;
        this.extraDownloadsUsed = extraDownloadsUsed;
    }

    /**
     * Counters missing from the JSON stay 0. The list stays null when "ghostSpaceReleaseInfo" is
     * absent or is not an array.
     */
    public VolumeUsage(JsonObject config) {
        VolumeUsageConverter.fromEntries(config, this);
    }

    /**
     * All ten counters are always written, and the list only when it is non-null.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        VolumeUsageConverter.toJson(this, json);
        return json;
    }

    public long getStorage() {
        return storage;
    }

    public void setStorage(long storage) {
        this.storage = storage;
    }

    public long getTotalStorageUsed() {
        return totalStorageUsed;
    }

    public void setTotalStorageUsed(long totalStorageUsed) {
        this.totalStorageUsed = totalStorageUsed;
    }

    public long getDataSpace() {
        return dataSpace;
    }

    public void setDataSpace(long dataSpace) {
        this.dataSpace = dataSpace;
    }

    public long getGhostSpace() {
        return ghostSpace;
    }

    public void setGhostSpace(long ghostSpace) {
        this.ghostSpace = ghostSpace;
    }

    public List<GhostSpaceEntry> getGhostSpaceReleaseInfo() {
        return ghostSpaceReleaseInfo;
    }

    /**
     * Setting null removes the "ghostSpaceReleaseInfo" key from later JSON output, while an empty
     * list is written as an empty array.
     */
    public void setGhostSpaceReleaseInfo(List<GhostSpaceEntry> ghostSpaceReleaseInfo) {
        this.ghostSpaceReleaseInfo = ghostSpaceReleaseInfo;
    }

    public long getVersioningSpace() {
        return versioningSpace;
    }

    public void setVersioningSpace(long versioningSpace) {
        this.versioningSpace = versioningSpace;
    }

    public long getTrashSpace() {
        return trashSpace;
    }

    public void setTrashSpace(long trashSpace) {
        this.trashSpace = trashSpace;
    }

    public long getDownloads() {
        return downloads;
    }

    public void setDownloads(long downloads) {
        this.downloads = downloads;
    }

    public long getDownloadsUsed() {
        return downloadsUsed;
    }

    public void setDownloadsUsed(long downloadsUsed) {
        this.downloadsUsed = downloadsUsed;
    }

    public long getExtraDownloads() {
        return extraDownloads;
    }

    public void setExtraDownloads(long extraDownloads) {
        this.extraDownloads = extraDownloads;
    }

    public long getExtraDownloadsUsed() {
        return extraDownloadsUsed;
    }

    public void setExtraDownloadsUsed(long extraDownloadsUsed) {
        this.extraDownloadsUsed = extraDownloadsUsed;
    }
}
