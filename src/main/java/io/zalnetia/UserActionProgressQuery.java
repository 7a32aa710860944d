/*
 * Declares lookups of user action logs by a filter and of progress records by type, by name or by
 * both, together with per-type counts and listings of progress names.
 */
package io.zalnetia;

import io.zalnetia.common.model.userActions.log.UserActionLog;
import io.zalnetia.common.model.userActions.log.UserActionLogFilter;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.model.userActions.progress.UserActionProgress;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface UserActionProgressQuery {

    List<UserActionLog> findUserActionLogs(UserActionLogFilter filter);

    UserActionProgress getProgressByTypeAndName(FeUserActionProgressType type, String name);

    List<UserActionProgress> listProgressByType(FeUserActionProgressType type);

    /**
     * Answers several types in one call, returning a Long count keyed by FeUserActionProgressType.
     */
    Map<FeUserActionProgressType, Long> countProgressByType(Set<FeUserActionProgressType> types);

    UserActionProgress getProgressByName(String name);

    List<String> listProgressTypeNames(Set<FeUserActionProgressType> types);

    List<UserActionProgress> listProgressByTypeAll(FeUserActionProgressType type);
}
