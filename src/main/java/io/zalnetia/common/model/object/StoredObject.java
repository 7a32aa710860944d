/*
 * Models one stored file or folder: identity, volume, name, type, timestamps, trash flag,
 * immutability, size, file versions, cache, transit and rehydration states, and the owner status
 * of download, rehydration and delete actions. It is built either by the full constructor, which
 * rejects null for most references, or from JSON via the package-private StoredObjectConverter,
 * which fills fields through the setters. toJson goes back through the same converter, and
 * toString renders a two-column text table of the fields that are set.
 */
package io.zalnetia.common.model.object;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * publicConverter = false keeps the generated converter package-private, so code outside this
 * package reaches the JSON mapping through the JsonObject constructor and toJson.
 */
@DataObject(generateConverter = true, publicConverter = false)
public class StoredObject {
    /**
     * size starts at 0, and fileVersions, cachedState, transitState and rehydrationState start
     * null until set; rehydrationActionState is not assigned here and so also starts null. The
     * originalName argument becomes name.
     */
    public StoredObject(String id, String volumeId, boolean isTrashed, String originalName, FeObjectType type, Instant creationTime, Instant lastTime, FeObjectImmutability immutability, boolean supportsRehydration, OwnerStatus downloadActionState, OwnerStatus deleteActionState) {
        this.id = Objects.requireNonNull(id);
        this.volumeId = Objects.requireNonNull(volumeId);
        this.trashed = isTrashed;
        this.name = Objects.requireNonNull(originalName);
        this.type = Objects.requireNonNull(type);
        this.creationTime = Objects.requireNonNull(creationTime);
        this.lastTime = Objects.requireNonNull(lastTime);
        this.immutability = Objects.requireNonNull(immutability);
        this.size = 0;
        this.fileVersions = null;
        this.cachedState = null;
        this.transitState = null;
        this.rehydrationState = null;
        this.supportsRehydration = supportsRehydration;
        this.downloadActionState = Objects.requireNonNull(downloadActionState);
        this.deleteActionState = Objects.requireNonNull(deleteActionState);
    }

    /**
     * Fields not present in the JSON keep Java defaults, so unlike the full constructor this path
     * can leave id, name, type, lastTime, immutability or the action states null.
     */
    public StoredObject(JsonObject json) {
        StoredObjectConverter.readEntries(json, this);
    }

    public JsonObject toJson() {
        JsonObject rv = new JsonObject();
        StoredObjectConverter.writeToJson(this, rv);
        return rv;
    }

    public String getId() {
        return id;
    }

    /**
     * The id, name, type, lastTime and immutability setters reject null; the other reference
     * setters accept it.
     */
    public void setId(String id) {
        this.id = Objects.requireNonNull(id);
    }

    public String getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }

    public boolean getTrashed() {
        return trashed;
    }

    public void setTrashed(boolean trashed) {
        this.trashed = trashed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = Objects.requireNonNull(name);
    }

    public FeObjectType getType() {
        return type;
    }

    public void setType(FeObjectType type) {
        this.type = Objects.requireNonNull(type);
    }

    public Instant getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Instant creationTime) {
        this.creationTime = creationTime;
    }

    public Instant getLastTime() {
        return lastTime;
    }

    public void setLastTime(Instant lastTime) {
        this.lastTime = Objects.requireNonNull(lastTime);
    }

    public FeObjectImmutability getImmutability() {
        return immutability;
    }

    public void setImmutability(FeObjectImmutability immutability) {
        this.immutability = Objects.requireNonNull(immutability);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Null when not set, which the converter treats as omitting the key rather than writing an
     * empty array.
     */
    public List<TrashEntry> getFileVersions() {
        return fileVersions;
    }

    public void setFileVersions(List<TrashEntry> fileVersions) {
        this.fileVersions = fileVersions;
    }

    public FeObjectCachedState getCachedState() {
        return cachedState;
    }

    public void setCachedState(FeObjectCachedState state) {
        this.cachedState = state;
    }

    public FeObjectTransitState getTransitState() {
        return transitState;
    }

    public void setTransitState(FeObjectTransitState state) {
        this.transitState = state;
    }

    public FeObjectRehydrationState getRehydrationState() {
        return rehydrationState;
    }

    public void setRehydrationState(FeObjectRehydrationState state) {
        this.rehydrationState = state;
    }

    public boolean getSupportsRehydration() {
        return supportsRehydration;
    }

    public void setSupportsRehydration(boolean supportsRehydration) {
        this.supportsRehydration = supportsRehydration;
    }

    public OwnerStatus getDownloadActionState() {
        return downloadActionState;
    }

    public void setDownloadActionState(OwnerStatus downloadActionState) {
        this.downloadActionState = downloadActionState;
    }

    /**
     * Can be null even after full construction, which is why toString checks it before use, unlike
     * the download and delete states.
     */
    public OwnerStatus getRehydrationActionState() {
        return rehydrationActionState;
    }

    public void setRehydrationActionState(OwnerStatus rehydrationActionState) {
        this.rehydrationActionState = rehydrationActionState;
    }

    public OwnerStatus getDeleteActionState() {
        return deleteActionState;
    }

    public void setDeleteActionState(OwnerStatus deleteActionState) {
        this.deleteActionState = deleteActionState;
    }

    @Override
    public String toString() {
        // Rows are added in a fixed order; type, created time and immutability state get a row
        // every time, and downloadActionState and deleteActionState are read without null checks,
        // so both must be set.
        TextTable table = new TextTable(2);
        table.addCell("Type").addCell(type.toString());
        if (type.isFile()) {
            // Size appears only for files, both as the raw number and through
            // ByteSizes.formatBytes in parentheses.
            table.addCell("Size").addCell(size + " (" + ByteSizes.formatBytes(size) + ")");
        }
        table.addCell("Created").addCell(LocalTimeUtil.formatDateTime(creationTime.toEpochMilli()));
        // A live object labels lastTime Last modified; a trashed one labels it Last deleted and
        // shows it only when its epoch millis are positive, so a trashed object whose lastTime is
        // the epoch (0) gets no row.
        long time = lastTime.toEpochMilli();
        if (!trashed) {
            table.addCell("Last modified").addCell(LocalTimeUtil.formatDateTime(time));
        } else if (time > 0) {
            table.addCell("Last deleted").addCell(LocalTimeUtil.formatDateTime(time));
        }
        table.addCell("Immutability state").addCell(immutability.getState().toString());
        if (cachedState != null) {
            table.addCell("Cached state").addCell(cachedState.toString());
        }
        if (transitState != null) {
            table.addCell("Transit state").addCell(transitState.toString());
        }
        if (rehydrationState != null) {
            table.addCell("Rehydration state").addCell(rehydrationState.toString());
        }
        if (downloadActionState.getActiveOwnerPath() != null) {
            table.addCell("Being downloaded via").addCell(downloadActionState.getActiveOwnerPath());
        }
        if (downloadActionState.getLastFinishTime() != null) {
            table.addCell("Last downloaded at").addCell(LocalTimeUtil.formatDateTime(downloadActionState.getLastFinishTime().toEpochMilli()));
        }
        // Null-checked because the full constructor never sets rehydrationActionState.
        if (rehydrationActionState != null && rehydrationActionState.getActiveOwnerPath() != null) {
            table.addCell("Being rehydrated via").addCell(rehydrationActionState.getActiveOwnerPath());
        }
        if (rehydrationActionState != null && rehydrationActionState.getLastFinishTime() != null) {
            table.addCell("Last rehydrated at").addCell(LocalTimeUtil.formatDateTime(rehydrationActionState.getLastFinishTime().toEpochMilli()));
        }
        if (deleteActionState.getActiveOwnerPath() != null) {
            table.addCell("Being deleted via").addCell(deleteActionState.getActiveOwnerPath());
        }
        if (deleteActionState.getLastFinishTime() != null) {
            table.addCell("Last deleted at").addCell(LocalTimeUtil.formatDateTime(deleteActionState.getLastFinishTime().toEpochMilli()));
        }
        return table.toString();
    }

    private String id;
    private String volumeId;
    /**
     * Read from and written to the JSON key isTrashed.
     */
    private boolean trashed;
    private String name;
    private FeObjectType type;
    private Instant creationTime;
    private Instant lastTime;
    private FeObjectImmutability immutability;
    /**
     * toString shows it only for file types, and the converter writes it every time, even when it
     * is 0.
     */
    private long size;
    private List<TrashEntry> fileVersions;
    private FeObjectCachedState cachedState;
    private FeObjectTransitState transitState;
    private FeObjectRehydrationState rehydrationState;
    private boolean supportsRehydration;
    private OwnerStatus downloadActionState;
    private OwnerStatus rehydrationActionState;
    private OwnerStatus deleteActionState;
}
