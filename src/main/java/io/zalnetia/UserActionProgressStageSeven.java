package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

/**
 * Request to delete all trashed versions of an object.
 */
public record UserActionProgressStageSeven(String objectId) implements UserActionProgressVariant {

    @Override
    public UserActionProgressType progressType() {
        return UserActionProgressType.DELETE_ALL_TRASH_VERSIONS;
    }
}
