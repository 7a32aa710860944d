package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

/**
 * Request to clean the cache.
 */
public record UserActionProgressStageOne() implements UserActionProgressVariant {

    @Override
    public UserActionProgressType progressType() {
        return UserActionProgressType.CLEAN_CACHE;
    }
}
