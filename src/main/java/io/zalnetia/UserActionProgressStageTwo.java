package io.zalnetia;

import java.util.List;

import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

/**
 * Request to delete trashed objects permanently; the page and selections pick among ambiguous paths.
 */
public record UserActionProgressStageTwo(List<String> objectIds, Boolean exactMatch, List<Integer> selections, Integer disambiguationPage) implements UserActionProgressVariant {

    @Override
    public UserActionProgressType progressType() {
        return UserActionProgressType.DELETE_TRASH;
    }
}
