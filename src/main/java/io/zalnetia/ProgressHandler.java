/*
 * Callback that receives one core progress record, usable as a lambda.
 */
package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgress;

@FunctionalInterface
public interface ProgressHandler {
    void apply(UserActionProgress<?> progress);
}
