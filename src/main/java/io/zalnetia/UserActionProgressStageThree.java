package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

/**
 * Request to delete an object in the background.
 */
public record UserActionProgressStageThree(String objectId) implements UserActionProgressVariant {

    @Override
    public UserActionProgressType progressType() {
        return UserActionProgressType.DELETE_OBJECT;
    }
}
