/*
 * Summary of one rollback run: who ran it and in which namespace, the date it rolls back to,
 * counts per kind of change, an optional progress or error value, and the list of changes. JSON
 * keys are the digits "0" to "10". Snapshots sort newest first by creation time.
 */
package io.zalnetia.core.general.rollback;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.common.util.LocalTimeUtil;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionError;

import java.time.Instant;
import java.util.LinkedList;
import java.util.List;

public class RollbackSnapshot implements Comparable {
    private final String userId;
    private final String email;
    private final String namespace;
    private final long createdAt;
    private final long rollbackDate;
    private final List<RollbackChange> changes;
    private long restoredFromTrashCount;
    private long sentToTrashCount;
    private long movedCount;
    private long restoredVersionsCount;
    private UserActionError progress;

    /**
     * A null change list from JSON becomes an empty list, so addChange and getChanges never see
     * null.
     */
    @JsonCreator
    public RollbackSnapshot(@JsonProperty("0") String userId, @JsonProperty("1") String email,
                            @JsonProperty("2") String namespace, @JsonProperty("3") long createdAt,
                            @JsonProperty("4") long rollbackDate, @JsonProperty("5") long restoredFromTrashCount,
                            @JsonProperty("6") long sentToTrashCount, @JsonProperty("7") long movedCount,
                            @JsonProperty("8") long restoredVersionsCount, @JsonProperty("9") UserActionError progress,
                            @JsonProperty("10") List<RollbackChange> changes) {
        this.userId = userId;
        this.email = email;
        this.namespace = namespace;
        this.createdAt = createdAt;
        this.rollbackDate = rollbackDate;
        this.restoredFromTrashCount = restoredFromTrashCount;
        this.sentToTrashCount = sentToTrashCount;
        this.movedCount = movedCount;
        this.restoredVersionsCount = restoredVersionsCount;
        this.progress = progress;
        this.changes = changes != null ? changes : new LinkedList<>();
    }

    /**
     * Starts a new snapshot: createdAt is the current epoch milliseconds, all counts are 0,
     * progress is null and there are no changes yet.
     */
    public RollbackSnapshot(String userId, String email, String namespace, long rollbackDate) {
        this.userId = userId;
        this.namespace = namespace;
        this.email = email;
        this.rollbackDate = rollbackDate;
        this.createdAt = Instant.now().toEpochMilli();
        this.changes = new LinkedList<>();
    }

    @JsonProperty("0")
    public String getUserId() {
        return userId;
    }

    @JsonProperty("1")
    public String getEmail() {
        return email;
    }

    @JsonProperty("2")
    public String getNamespace() {
        return namespace;
    }

    @JsonProperty("3")
    public long getCreatedAt() {
        return createdAt;
    }

    @JsonProperty("4")
    public long getRollbackDate() {
        return rollbackDate;
    }

    @JsonProperty("5")
    public long getRestoredFromTrashCount() {
        return restoredFromTrashCount;
    }

    public void setRestoredFromTrashCount(long restoredFromTrashCount) {
        this.restoredFromTrashCount = restoredFromTrashCount;
    }

    @JsonProperty("6")
    public long getSentToTrashCount() {
        return sentToTrashCount;
    }

    public void setSentToTrashCount(long sentToTrashCount) {
        this.sentToTrashCount = sentToTrashCount;
    }

    @JsonProperty("7")
    public long getMovedCount() {
        return movedCount;
    }

    public void setMovedCount(long movedCount) {
        this.movedCount = movedCount;
    }

    @JsonProperty("8")
    public long getRestoredVersionsCount() {
        return restoredVersionsCount;
    }

    public void setRestoredVersionsCount(long restoredVersionsCount) {
        this.restoredVersionsCount = restoredVersionsCount;
    }

    @JsonProperty("9")
    public UserActionError getProgress() {
        return progress;
    }

    public void setProgress(UserActionError progress) {
        this.progress = progress;
    }

    @JsonProperty("10")
    public List<RollbackChange> getChanges() {
        return changes;
    }

    /**
     * Appends to the live list, which getChanges returns directly, so callers see the change at
     * once.
     */
    public void addChange(long timestamp, String name, String path, boolean folder, boolean isTrash, RollbackAction action) {
        changes.add(new RollbackChange(timestamp, name, path, folder, isTrash, action));
    }

    /**
     * Ignored for JSON, so it is not written beside key "9"; it returns null when there is no
     * progress value.
     */
    @JsonIgnore
    public String getProgressText() {
        return progress != null ? progress.toString() : null;
    }

    @Override
    public String toString() {
        String rollbackDateStr = LocalTimeUtil.d(rollbackDate);
        return String.format("email = %s - namespace = %s - rollback date = %s - restored from trash = %d - sent to trash = %d - restored versions = %d - moved = %d",
                email, namespace, rollbackDateStr, restoredFromTrashCount, sentToTrashCount, restoredVersionsCount, movedCount);
    }

    /**
     * The order is reversed so that newer snapshots come first: for this.createdAt 100 and
     * that.createdAt 200, Long.compare(200, 100) gives 1, which places this after that.
     */
    public int compareCreatedAt(RollbackSnapshot that) {
        return Long.compare(that.getCreatedAt(), this.createdAt);
    }

    /**
     * Raw Comparable; an argument that is not a RollbackSnapshot throws ClassCastException.
     */
    @Override
    public int compareTo(Object obj) {
        return compareCreatedAt((RollbackSnapshot) obj);
    }
}
