package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

/**
 * Request to download an object into the cache.
 */
public record UserActionProgressStageFour(String objectId) implements UserActionProgressVariant {

    @Override
    public UserActionProgressType progressType() {
        return UserActionProgressType.DOWNLOAD_OBJECT;
    }
}
