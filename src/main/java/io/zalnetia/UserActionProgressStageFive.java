package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

/**
 * Request to rehydrate an archived object.
 */
public record UserActionProgressStageFive(String objectId) implements UserActionProgressVariant {

    @Override
    public UserActionProgressType progressType() {
        return UserActionProgressType.REHYDRATE_OBJECT;
    }
}
