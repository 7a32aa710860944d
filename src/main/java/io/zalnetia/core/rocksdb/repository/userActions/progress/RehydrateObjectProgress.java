/*
 * Tracks a rehydration user action as a map from object name to UploadState, persisted by Jackson
 * under short keys, alongside pending copies and pending restores that are never serialized.
 * canMergeFrom calls pruneOverlap, which strips from the incoming progress each pending copy
 * already tracked here and reports whether anything is left to merge. mergeFrom then folds this
 * progress's pending entries into the other's object map, adopts that map and reports completion.
 * A deserialized instance starts with empty pending maps and both transient flags false, so it
 * counts as an existing, unfinished progress.
 */
package io.zalnetia.core.rocksdb.repository.userActions.progress;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.BlockVersionId;
import io.zalnetia.CacheEntry;
import io.zalnetia.UploadState;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.objectStorage.clouds.RehydrationState;
import io.zalnetia.objectStorage.clouds.RehydrationStatus;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public final class RehydrateObjectProgress extends UserActionProgress {

    /**
     * Zero means no request time yet; mergeFrom then adopts the other progress's value.
     */
    private long requestTimestamp;
    private Map<String, UploadState> objects;
    /**
     * Epoch millis of the latest restore, 0 for none; mergeFrom keeps the larger of the two
     * values.
     */
    private long restoredAt;
    private UserActionError owner;

    /**
     * Entries built from an older file version; mergeFrom turns each into a fresh UploadState and
     * then empties the map.
     */
    @JsonIgnore
    private Map<String, CacheEntry> pendingCopies;

    /**
     * Restores already requested; mergeFrom records each with a state expiring seven days after
     * the merge, then empties the map.
     */
    @JsonIgnore
    private Map<String, CacheEntry> pendingRestores;

    /**
     * While true, pruneOverlap refuses every merge into this progress.
     */
    @JsonIgnore
    private boolean isNewProgress;

    /**
     * Set by the restore constructor and rewritten by mergeFrom from whether every object is
     * completed.
     */
    @JsonIgnore
    private boolean finished;

    /**
     * Fresh request with nothing tracked yet; isNewProgress is true, so pruneOverlap returns
     * false.
     */
    public RehydrateObjectProgress(String id, long timestamp, UserActionError owner) {
        super(id);
        this.requestTimestamp = timestamp;
        this.objects = new HashMap<>();
        this.restoredAt = 0;
        this.owner = owner;
        this.pendingCopies = new HashMap<>();
        this.pendingRestores = new HashMap<>();
        this.isNewProgress = true;
        this.finished = false;
    }

    /**
     * Seeds pending copies from the old file version's blocks and stamps restoredAt with the
     * current time.
     */
    public RehydrateObjectProgress(String id, long timestamp, UserActionError owner, FileVersion oldFileVersion) {
        super(id);
        this.requestTimestamp = timestamp;
        this.objects = new HashMap<>();
        this.restoredAt = Instant.now().toEpochMilli();
        this.owner = owner;
        this.pendingCopies = buildFromMetadata(oldFileVersion);
        this.pendingRestores = new HashMap<>();
        this.isNewProgress = false;
        this.finished = false;
    }

    /**
     * Leaves owner null and isNewProgress at its default false.
     */
    public RehydrateObjectProgress(String id, long timestamp, Map<String, CacheEntry> pendingCopies, long storedAt) {
        super(id);
        this.requestTimestamp = timestamp;
        this.objects = new HashMap<>();
        this.restoredAt = storedAt;
        this.owner = null;
        this.pendingCopies = pendingCopies;
        this.pendingRestores = new HashMap<>();
        this.finished = false;
    }

    /**
     * Starts finished, so a later mergeFrom that ends with an empty object map returns true.
     */
    public RehydrateObjectProgress(String id, Map<String, CacheEntry> pendingRestores, long storedAt) {
        super(id);
        this.requestTimestamp = Instant.now().toEpochMilli();
        this.objects = new HashMap<>();
        this.restoredAt = storedAt;
        this.owner = null;
        this.pendingCopies = new HashMap<>();
        this.pendingRestores = pendingRestores;
        this.finished = true;
    }

    /**
     * requestTimestamp stays 0, so the first mergeFrom copies the other's request time.
     */
    public RehydrateObjectProgress(String id, UserActionError owner, boolean isNew) {
        super(id);
        this.requestTimestamp = 0;
        this.objects = new HashMap<>();
        this.restoredAt = 0;
        this.owner = owner;
        this.pendingCopies = new HashMap<>();
        this.pendingRestores = new HashMap<>();
        this.isNewProgress = isNew;
        this.finished = false;
    }

    /**
     * Pending maps start empty and the transient flags keep their false defaults.
     */
    @JsonCreator
    public RehydrateObjectProgress(
            @JsonProperty("0") String id,
            @JsonProperty("s") long startedAt,
            @JsonProperty("1") long timestamp,
            @JsonProperty("2") Map<String, UploadState> obj,
            @JsonProperty("3") long restoredAt,
            @JsonProperty("e") UserActionError owner
    ) {
        super(id, startedAt);
        this.requestTimestamp = timestamp;
        this.objects = obj;
        this.restoredAt = restoredAt;
        this.owner = owner;
        this.pendingCopies = new HashMap<>();
        this.pendingRestores = new HashMap<>();
    }

    @Override
    public UserActionProgressType getType() {
        return UserActionProgressType.REHYDRATE_OBJECT;
    }

    @Override
    public UserActionError getError() {
        return owner;
    }

    @JsonProperty("1")
    public long getRequestTimestamp() {
        return requestTimestamp;
    }

    @JsonProperty("2")
    public Map<String, UploadState> getObjects() {
        return objects;
    }

    @JsonProperty("3")
    public long getRestoredAt() {
        return restoredAt;
    }

    /**
     * Mutates other by dropping each of its pending copies whose name is already in this
     * progress's objects. For example, with objects {a, b} and other's pending copies {b, c}, only
     * c remains and the result is true.
     */
    public boolean pruneOverlap(RehydrateObjectProgress other) {
        if (isNewProgress) {
            return false;
        }

        other.getPendingCopies().keySet().removeIf(objects::containsKey);
        return !other.getPendingCopies().isEmpty();
    }


    /**
     * Writes into other's object map and then shares that same map instance, so later changes show
     * in both progresses. Pending entries go in first, then this progress's states overwrite only
     * those the other holds as not completed; states the other lacks are dropped. For example,
     * this {a: pending, x: pending} and other {a: completed, b: pending} gives {a: completed, b:
     * pending} and returns false.
     */
    public boolean mergeFrom(RehydrateObjectProgress other) {
        // Replaced unconditionally, even with null.
        this.setOwner(other.getError());

        if (this.requestTimestamp == 0) {
            this.requestTimestamp = other.requestTimestamp;
        }

        if (other.getRestoredAt() > this.restoredAt) {
            this.restoredAt = other.getRestoredAt();
        }

        pendingCopies.forEach((blockId, cacheEntry) -> {
            other.getObjects().put(blockId, new UploadState(cacheEntry));
        });

        pendingRestores.forEach((blockId, cacheEntry) -> {
            other.getObjects().put(blockId, new UploadState(Instant.now().plus(7, ChronoUnit.DAYS).toEpochMilli(), cacheEntry));
        });

        objects.forEach((blockId, uploadState) -> {
            var otherUploadState = other.getObjects().get(blockId);

            if (otherUploadState != null && !otherUploadState.isCompleted()) {
                other.getObjects().put(blockId, uploadState);
            }
        });

        this.objects = other.getObjects();
        this.pendingCopies = new HashMap<>();
        this.pendingRestores = new HashMap<>();

        // An empty map would pass isAllRehydrated, so the existing finished flag decides instead.
        if (objects.isEmpty()) {
            return this.finished;
        }

        if (this.isAllRehydrated()) {
            this.markFinished();
            return true;
        }

        this.markUnfinished();
        return false;
    }

    @JsonIgnore
    public Map<String, CacheEntry> getPendingCopies() {
        return pendingCopies;
    }

    @JsonIgnore
    private Map<String, CacheEntry> buildFromMetadata(FileVersion fileVersion) {
        // Keys each block by its object name, falling back to a version id built from the file id,
        // the block key and the block version; two blocks on the same key make Collectors.toMap
        // throw IllegalStateException.
        return fileVersion.getBlocks()
                .entrySet()
                .stream()
                .collect(
                        Collectors.toMap(
                                k -> Objects.requireNonNullElse(
                                        k.getValue().getObjectName(),
                                        BlockVersionId.formatVersionId(fileVersion.getId(), k.getKey(), k.getValue().getVersion())
                                ),
                                v -> new CacheEntry(v.getValue())
                        )
                );
    }

    /**
     * Pairs each status with the matching entry from cacheData, which is null when cacheData lacks
     * that name; an existing state under the same name is replaced.
     */
    @JsonIgnore
    public void addObjects(Map<String, RehydrationStatus> objects, boolean addRestore, Map<String, CacheEntry> cacheData) {
        objects.forEach((blockId, status) -> {
            this.objects.put(blockId, new UploadState(status, cacheData.get(blockId)));
        });

        if (addRestore) {
            this.restoredAt = Instant.now().toEpochMilli();
        }
    }

    @JsonIgnore
    public boolean isAllRehydrated() {
        // allMatch is true on an empty map.
        return objects.values().stream().allMatch(UploadState::isCompleted);
    }

    /**
     * Completed states keep their own expiry; every other state gets COMPLETED expiring seven days
     * from now.
     */
    @JsonIgnore
    public void markAllCompleted() {
        var completed = new RehydrationStatus(RehydrationState.COMPLETED, Instant.now().plus(7, ChronoUnit.DAYS));
        objects.replaceAll((k, v) -> v.isCompleted() ? v : v.withStatus(completed));
    }

    /**
     * Returns the settings of each object not yet completed, keyed by name.
     */
    @JsonIgnore
    public Map<String, CacheEntry> getPending() {
        return objects.entrySet().stream().filter(o -> !o.getValue().isCompleted()).collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getSettings()));
    }

    @JsonIgnore
    public boolean isNew() {
        return isNewProgress;
    }

    @JsonIgnore
    public void setOwner(UserActionError newOwner) {
        this.owner = newOwner;
    }

    @JsonIgnore
    public boolean isFinished() {
        return finished;
    }

    @JsonIgnore
    public void markFinished() {
        this.finished = true;
    }

    @JsonIgnore
    public void markUnfinished() {
        this.finished = false;
    }

    @Override
    public boolean mergeFrom(UserActionProgress other) {
        // The cast throws ClassCastException for a progress of any other type.
        return mergeFrom((RehydrateObjectProgress) other);
    }

    @Override
    public boolean canMergeFrom(UserActionProgress other) {
        // Same cast, so the overlap check accepts only rehydration progresses.
        return pruneOverlap((RehydrateObjectProgress) other);
    }
}
