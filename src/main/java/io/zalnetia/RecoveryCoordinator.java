package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.rocksdb.repository.userActions.progress.RehydrateObjectProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Restarts the rehydrations recorded before a restart. A record whose objects are all rehydrated is
 * finished; the others are handed back to the rehydrator with their pending objects.
 */
public class RecoveryCoordinator {
    /**
     * Held while a rehydrate record is read or changed, so its progress view is consistent.
     */
    public final Object rehydrateLock = new Object();

    private final BiConsumer<String, Map<String, CacheEntry>> rehydrator;

    public RecoveryCoordinator(BiConsumer<String, Map<String, CacheEntry>> rehydrator) {
        this.rehydrator = rehydrator;
    }

    public void resumeIncomplete(DefaultUserActionApi userActions) {
        List<RehydrateObjectProgress> records = userActions.listProgressRecords(UserActionProgressType.REHYDRATE_OBJECT);
        for (RehydrateObjectProgress record : records) {
            Map<String, CacheEntry> pending;
            synchronized (rehydrateLock) {
                if (record.isAllRehydrated()) {
                    record.markFinished();
                    userActions.removeProgress(record);
                    continue;
                }
                pending = record.getPending();
            }
            Loggers.systemLogger.warn("Resuming incomplete rehydrate '{}'", record.getName());
            rehydrator.accept(record.getName(), pending);
        }
    }
}
