/*
 * Records a volume rollback user action around a RollbackSnapshot, serialized under key "1", whose
 * progress also serves as the action's error. Progresses of this type never merge: canMergeFrom is
 * always false and mergeFrom only carries over the timestamp.
 */
package io.zalnetia.core.rocksdb.repository.userActions.progress;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.core.general.rollback.RollbackSnapshot;

public final class RollbackVolumeProgress extends UserActionProgress {

    private final RollbackSnapshot rollback;

    @JsonCreator
    public RollbackVolumeProgress(
            @JsonProperty("0") String id,
            @JsonProperty("s") long startedAt,
            @JsonProperty("1") RollbackSnapshot rollback
    ) {
        super(id, startedAt);
        this.rollback = rollback;
    }

    public RollbackVolumeProgress(String id, RollbackSnapshot rollback) {
        super(id);
        this.rollback = rollback;
    }

    @Override
    public UserActionProgressType getType() {
        return UserActionProgressType.ROLLBACK_VOLUME;
    }

    @Override
    public UserActionError getError() {
        // A null snapshot yields no error.
        return this.rollback != null ? rollback.getProgress() : null;
    }

    @JsonProperty("1")
    public RollbackSnapshot getRollback() {
        return rollback;
    }

    public boolean canMergeFrom(RollbackVolumeProgress other) {
        return false;
    }

    /**
     * Only takes over the other progress's timestamp and always returns false.
     */
    public boolean mergeFrom(RollbackVolumeProgress other) {
        this.setTimestampMillis(other.getTimestampMillis());
        return false;
    }

    @Override
    public boolean mergeFrom(UserActionProgress other) {
        // The cast throws ClassCastException when other is not a RollbackVolumeProgress.
        return mergeFrom((RollbackVolumeProgress) other);
    }

    @Override
    public boolean canMergeFrom(UserActionProgress other) {
        // Same cast, so any other progress type throws instead of returning false.
        return canMergeFrom((RollbackVolumeProgress) other);
    }

}
