package io.zalnetia;

import java.time.Instant;

import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

/**
 * Request to roll a volume back to a date.
 */
public record UserActionProgressStageSix(String volumeId, Instant rollbackDate) implements UserActionProgressVariant {

    @Override
    public UserActionProgressType progressType() {
        return UserActionProgressType.ROLLBACK_VOLUME;
    }
}
