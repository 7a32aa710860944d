/*
 * Sealed interface limiting progress variants to the seven listed stage types, each reporting its
 * UserActionProgressType through progressType().
 */
package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

public sealed interface UserActionProgressVariant permits
    UserActionProgressStageOne,
    UserActionProgressStageTwo,
    UserActionProgressStageThree,
    UserActionProgressStageFour,
    UserActionProgressStageFive,
    UserActionProgressStageSix,
    UserActionProgressStageSeven
{

    UserActionProgressType progressType();

}
