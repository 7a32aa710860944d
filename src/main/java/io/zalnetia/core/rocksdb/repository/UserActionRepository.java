/*
 * Keeps user action records in one RocksDB database: log entries keyed by timestamp text, active
 * progress in one column family per progress type that is opened on demand and can be dropped, and
 * finished progress keyed by timestamp text. Progress moves from saveActiveProgress through
 * updateActiveProgress to finishProgress, which moves the entry into the finished store and prunes
 * entries past the seven-day retention, all in one batch. Most methods hold a single lock. For
 * returned streams, the lock covers building the stream but not reading it.
 */
package io.zalnetia.core.rocksdb.repository;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import io.zalnetia.BatchWriter;
import io.zalnetia.Codec;
import io.zalnetia.DataPlaneInitException;
import io.zalnetia.FileNames;
import io.zalnetia.RocksDatabase;
import io.zalnetia.RocksKeyIterator;
import io.zalnetia.RocksOptionsFactory;
import io.zalnetia.TypedStore;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.rocksdb.repository.userActions.log.UserActionLog;
import io.zalnetia.core.rocksdb.repository.userActions.progress.RehydrateObjectProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.dratania.rocksdb.api.RocksDBException;

public class UserActionRepository {
    private static final String ACTIONS_DIRECTORY = "userActions";
    /**
     * Finished progress reached by the reverse walk from the name of now minus this period is
     * deleted.
     */
    private static final Duration RETENTION = Duration.ofDays(7);

    /**
     * Guards the stores and the check-then-write steps, such as finding a free timestamp key.
     */
    private final Object lock = new Object();

    private final RocksDatabase database;

    private final TypedStore<String, UserActionLog> logEntries;
    private final ProgressStores progressStores;
    private final TypedStore<String, UserActionProgress<?>> finishedProgress;

    public UserActionRepository() throws DataPlaneInitException {
        try {
            Path dir = AppDirs.getRepositoriesDir().resolve(ACTIONS_DIRECTORY);
            AppDirs.ensureDirectory(dir);

            database = new RocksDatabase.Builder(dir.toString(), RocksOptionsFactory.createOptions())
                .setDefaultOptions(RocksOptionsFactory.createDefaultOptions())
                .build();
            this.logEntries = database.openStringKeyStore("logEntry", UserActionLog.class);
            this.progressStores = new ProgressStores(database, "activeProgress-");
            // progressClass supplies a Class for the wildcard generic type, which cannot be
            // written as a literal.
            this.finishedProgress = database.openStringKeyStore("finishedProgress", progressClass());
        } catch (RocksDBException e) {
            throw new DataPlaneInitException(e);
        }
    }

    /**
     * With a lower bound, the walk goes forward from the log name of the lower endpoint, and that
     * key counts only if the bound is closed. With no lower bound, the walk goes backward over all
     * entries. An upper bound ends the stream at the first entry whose timestamp text passes
     * endName. A closed bound keeps an entry whose text equals endName, and an open bound drops
     * it.
     */
    public Stream<UserActionLog> streamLogEntries(Range<Instant> timeRange) {
        synchronized (lock) {
            Stream<UserActionLog> entries;
            if (timeRange.hasLowerBound()) {
                String startName = FileNames.logName(timeRange.lowerEndpoint());
                entries = logEntries.entryIterator(
                        startName, timeRange.lowerBoundType().equals(BoundType.CLOSED)
                    )
                    .stream()
                    .map(Map.Entry::getValue);
            } else {
                entries = logEntries.reverseValueIterator().stream();
            }

            if (timeRange.hasUpperBound()) {
                String endName = FileNames.logName(timeRange.upperEndpoint());
                Predicate<UserActionLog> takeWhile = timeRange.upperBoundType()
                                          .equals(BoundType.CLOSED) ?
                    logEntry -> logEntry.getTimestampText().compareTo(endName) <= 0 :
                    logEntry -> logEntry.getTimestampText().compareTo(endName) < 0;
                return entries.takeWhile(takeWhile);
            }

            return entries;
        }
    }

    public UserActionLog getLogEntry(String id) {
        synchronized (lock) {
            return logEntries.get(id);
        }
    }

    public void saveLogEntry(UserActionLog entry) {
        synchronized (lock) {
            // Bumps the timestamp until its text is an unused key, so two entries stamped at the
            // same instant do not overwrite each other. The caller's entry is changed in place.
            while (logEntries.containsKey(entry.getTimestampText())) {
                entry.updateTimestamp();
            }

            logEntries.put(entry.getTimestampText(), entry);
        }
    }

    public boolean hasActiveProgress(UserActionProgressType type, String id) {
        synchronized (lock) {
            TypedStore<String, UserActionProgress<?>> store = progressStores.getStore(type);
            // A null store means this type has no column family yet. The answer is false, and no
            // family is created.
            return store != null && store.containsKey(id);
        }
    }

    public <T extends UserActionProgress<T>> T getActiveProgress(UserActionProgressType type, String id) {
        synchronized (lock) {
            TypedStore<String, UserActionProgress<?>> store = progressStores.getStore(type);
            // Unchecked cast: the caller's T must match the type stored under this progress type,
            // or the ClassCastException surfaces at the caller.
            return store != null ? (T) store.get(id) : null;
        }
    }

    public Stream<String> streamActiveIds(UserActionProgressType type) {
        synchronized (lock) {
            TypedStore<String, UserActionProgress<?>> store = progressStores.getStore(type);
            return store == null ? Stream.empty() : store.keyIterator().stream();
        }
    }

    /**
     * Counts by walking every key. incrementExact throws instead of wrapping on overflow.
     */
    public long countActiveProgress(UserActionProgressType type) {
        synchronized (lock) {
            long count = 0L;
            TypedStore<String, UserActionProgress<?>> store = progressStores.getStore(type);
            if (store != null) {
                try (RocksKeyIterator<String> iterator = store.keyIterator()) {
                    while (iterator.hasNext()) {
                        iterator.next();
                        count = Math.incrementExact(count);
                    }
                }
            }
            return count;
        }
    }

    public Stream<UserActionProgress<?>> streamFinishedProgress() {
        synchronized (lock) {
            // Keys are timestamp text, so the reverse walk gives the newest first. Each value is
            // given its key so it carries the text it was stored under.
            return finishedProgress.reverseEntryIterator().stream()
                .map(
                    e -> {
                        UserActionProgress<?> value = e.getValue();
                        value.setTimestampText(e.getKey());
                        return value;
                    }
                );
        }
    }

    public UserActionProgress<?> getFinishedProgress(String id) {
        synchronized (lock) {
            UserActionProgress<?> value = finishedProgress.get(id);
            if (value != null) {
                value.setTimestampText(id);
            }
            return value;
        }
    }

    /**
     * Linear scan of the finished entries, newest first, returning the latest match or null.
     */
    public <T extends UserActionProgress<T>> T findProgressByTypeAndId(UserActionProgressType type, String id) {
        synchronized (lock) {
            try (Stream<UserActionProgress<?>> finished = streamFinishedProgress()) {
                return (T) finished.filter(
                        fin -> fin.getType() == type && fin.getName().equals(id)
                    )
                    .findFirst()
                    .orElse(null);

            }
        }
    }

    /**
     * Walks keys downward from path, with path itself included. takeWhile followed by findFirst
     * means only the nearest key is tested: if it fails isPathPrefix(path, key), the result is
     * null even when lower keys would pass.
     */
    public String findActiveIdByPrefix(UserActionProgressType type, String path) {
        synchronized (lock) {
            TypedStore<String, UserActionProgress<?>> store = progressStores.getStore(type);
            if (store == null) {
                return null;
            }

            try (
                Stream<String> stream = store.reverseKeyIterator(path, true)
                    .stream()
            ) {
                return stream
                    .takeWhile(key -> CommonUtils.isPathPrefix(path, key))
                    .findFirst()
                    .orElse(null);
            }
        }
    }

    /**
     * Same nearest-key rule as findActiveIdByPrefix, but it returns that entry's value.
     */
    public <T extends UserActionProgress<T>> T findActiveProgressByPrefix(UserActionProgressType type, String path) {
        synchronized (lock) {
            TypedStore<String, UserActionProgress<?>> store = progressStores.getStore(type);
            if (store == null) {
                return null;
            }

            try (
                Stream<Map.Entry<String, UserActionProgress<?>>> stream = store.reverseEntryIterator(path, true)
                    .stream()
            ) {
                return (T) stream
                    .takeWhile(entry -> CommonUtils.isPathPrefix(path, entry.getKey()))
                    .findFirst()
                    .map(Map.Entry::getValue)
                    .orElse(null);
            }
        }
    }

    /**
     * Walks forward from name with the arguments of isPathPrefix swapped, so only the nearest key
     * at or after name is tested.
     */
    private <T extends UserActionProgress<T>> T findActiveProgressBySuffix(UserActionProgressType type, String name) {
        synchronized (lock) {
            TypedStore<String, UserActionProgress<?>> store = progressStores.getStore(type);
            if (store == null) {
                return null;
            }
            try (
                Stream<Map.Entry<String, UserActionProgress<?>>> stream = store.entryIterator(name, true)
                    .stream()
            ) {
                return (T) stream
                    .takeWhile(entry -> CommonUtils.isPathPrefix(entry.getKey(), name))
                    .findFirst()
                    .map(Map.Entry::getValue)
                    .orElse(null);

            }
        }
    }

    /**
     * Start time of the newest finished entry of this type with no error whose name passes
     * isPathPrefix(bucketName, name), or null if none does.
     */
    public Instant getFinishedAt(UserActionProgressType type, String bucketName) {
        synchronized (lock) {
            try (Stream<UserActionProgress<?>> finished = streamFinishedProgress()) {
                return finished
                    .filter(
                        fin -> type.equals(fin.getType()) && fin.getError() == null &&
                            CommonUtils.isPathPrefix(bucketName, fin.getName())
                    )
                    .findFirst()
                    .map(UserActionProgress::getTimestampInstant)
                    .orElse(null);
            }
        }
    }

    /**
     * Like getFinishedAt, but errored entries count too, and it returns the entry itself.
     */
    public <T extends UserActionProgress<T>> T findProgressByTypeAndPrefix(UserActionProgressType type, String bucketName) {
        synchronized (lock) {
            try (Stream<UserActionProgress<?>> finished = streamFinishedProgress()) {
                return (T) finished
                    .filter(
                        fin -> type.equals(fin.getType()) &&
                            CommonUtils.isPathPrefix(bucketName, fin.getName())
                    )
                    .findFirst()
                    .orElse(null);
            }
        }
    }

    public <T extends UserActionProgress<T>> boolean saveActiveProgress(T progress) {
        synchronized (lock) {
            // createStore opens the column family for this type if it does not exist, so this call
            // always has a store.
            TypedStore<String, UserActionProgress<?>> store = progressStores.createStore(progress.getType());
            UserActionProgress<?> active = store.get(progress.getName());
            if (active != null) {
                // An existing entry is merged into, and mergeFrom's result is returned. The entry
                // is not put back into the store here.
                return ((T) active).mergeFrom(progress);
            } else {
                // The start stamp set here is kept by updateActiveProgress and becomes the base of
                // the finished key in finishProgress.
                progress.setTimestampMillis(Instant.now().toEpochMilli());
                store.put(progress.getName(), progress);
            }

            return true;
        }
    }

    public <T extends UserActionProgress<T>> void updateActiveProgress(T progress) {
        synchronized (lock) {
            TypedStore<String, UserActionProgress<?>> store = progressStores.createStore(progress.getType());
            UserActionProgress<?> active = store.get(progress.getName());
            // With no active entry nothing happens, so updates do not create entries.
            if (active != null) {
                T currentProgress = (T) active;
                if (progress.canMergeFrom(currentProgress)) {
                    // Runs while this thread still holds lock. Java monitors are reentrant, so
                    // finishProgress can lock it again.
                    finishProgress(progress);
                } else {
                    // the replacement keeps the start stamped when the entry became active
                    progress.setTimestampMillis(currentProgress.getTimestampMillis());
                    store.put(progress.getName(), progress);
                }
            }
        }
    }

    public void removeActiveProgress(UserActionProgressType type, String id) {
        synchronized (lock) {
            TypedStore<String, UserActionProgress<?>> store = progressStores.getStore(type);
            if (store != null) {
                // An active rehydrate entry is kept if it still lists objects and has a restoredAt
                // above zero.
                if (type == UserActionProgressType.REHYDRATE_OBJECT) {
                    RehydrateObjectProgress active = (RehydrateObjectProgress) store.get(id);
                    if (active != null && !active.getObjects().isEmpty() && active.getRestoredAt() > 0) {
                        return;
                    }
                }

                store.remove(id);
            }
        }
    }

    public void finishProgress(UserActionProgress<?> progress) {
        synchronized (lock) {
            TypedStore<String, UserActionProgress<?>> store = progressStores.getStore(progress.getType());
            // Returns if nothing is active under this name, so finishing twice has no effect.
            if (store == null || !store.containsKey(progress.getName())) {
                return;
            }
            BatchWriter writeBatch = database.newBatch();

            if (isRehydratePending(progress)) {
                // need to wait until all objects connected to finished one are actually gone
                RehydrateObjectProgress activeProgress = (RehydrateObjectProgress) store.get(progress.getName());
                // Returning here leaves the batch uncommitted, so nothing is written.
                if (activeProgress == null) {
                    return;
                }

                if (!activeProgress.getObjects().isEmpty()) {
                    // The error is passed to setOwner and the entry is rewritten, so it stays
                    // active until its objects are gone.
                    activeProgress.setOwner(progress.getError());
                    store.put(activeProgress.getName(), activeProgress);
                    return;
                }
            }

            // Deleting the active entry and adding the finished one share one batch, so they
            // commit together.
            writeBatch.add(store.deleteOperation(progress.getName()));

            // The delete is only staged, so get still returns the active entry and its start
            // stamp. The stamp is then bumped until its text is a free key in the finished store.
            progress.setTimestampMillis(store.get(progress.getName()).getTimestampMillis());
            while (finishedProgress.containsKey(progress.getTimestampText())) {
                progress.updateTimestamp();
            }
            writeBatch.add(finishedProgress.putOperation(progress.getTimestampText(), progress));

            String earliestDate = FileNames.progressName(Instant.now().minus(RETENTION));
            // Every key the reverse walk from the cutoff reaches gets a delete staged in the same
            // batch.
            try (RocksKeyIterator<String> iterator = finishedProgress.reverseKeyIterator(earliestDate, false)) {
                iterator.forEachRemaining(key -> writeBatch.add(finishedProgress.deleteOperation(key)));
            }

            writeBatch.commit();
        }
    }

    /**
     * True only for a rehydrate entry that has an error and is neither finished nor new.
     */
    private boolean isRehydratePending(UserActionProgress<?> progress) {
        if (
            progress.getType() == UserActionProgressType.REHYDRATE_OBJECT &&
                progress.getError() != null
        ) {
            RehydrateObjectProgress rehydrateProgress = (RehydrateObjectProgress) progress;
            return !rehydrateProgress.isFinished() &&
                !rehydrateProgress.isNew();
        }

        return false;
    }

    /**
     * Deletes the finished progress older than the retention period, as finishProgress does.
     */
    public void cleanUpProgress() {
        synchronized (lock) {
            // One batch holds every deletion. If nothing is old enough, an empty batch is
            // committed.
            BatchWriter writeBatch = database.newBatch();
            String earliestDate = FileNames.progressName(Instant.now().minus(RETENTION));
            try (RocksKeyIterator<String> iterator = finishedProgress.reverseKeyIterator(earliestDate, false)) {
                iterator.forEachRemaining(key -> writeBatch.add(finishedProgress.deleteOperation(key)));
            }
            writeBatch.commit();
        }
    }

    public void clearProgressType(UserActionProgressType type) {
        synchronized (lock) {
            // Drops the type's whole column family, removing all its active entries.
            progressStores.removeStore(type);
        }
    }

    public void close() {
        database.close();
    }

    /**
     * Each lookup takes the lock on its own, so the two checks are not atomic together.
     */
    public boolean hasProgress(UserActionProgressType type, String name) {
        return findActiveProgressByPrefix(type, name) != null ||
            findActiveProgressBySuffix(type, name) != null;
    }

    @SuppressWarnings("unchecked")
    private static Class<UserActionProgress<?>> progressClass() {
        return (Class<UserActionProgress<?>>) (Class<?>) UserActionProgress.class;
    }

    /**
     * Caches one opened store per progress type over the shared database.
     */
    private static final class ProgressStores {
        private final ConcurrentMap<UserActionProgressType, TypedStore<String, UserActionProgress<?>>> storesByType = new ConcurrentHashMap<>();
        private final RocksDatabase database;
        private final String prefix;

        ProgressStores(RocksDatabase database, String prefix) {
            this.database = Objects.requireNonNull(database);
            this.prefix = Objects.requireNonNull(prefix);
        }

        /**
         * Opens a store only if its column family already exists on disk, so lookups never create
         * families and otherwise return null.
         */
        TypedStore<String, UserActionProgress<?>> getStore(UserActionProgressType type) {
            TypedStore<String, UserActionProgress<?>> store = storesByType.get(type);
            if (store != null) {
                return store;
            }

            if (database.hasColumnFamily(storeName(type))) {
                return createStore(type);
            }

            return null;
        }

        TypedStore<String, UserActionProgress<?>> createStore(UserActionProgressType type) {
            // computeIfAbsent opens a store at most once per cached type. For case-insensitive
            // types the key codec lowercases ids, so ids that differ only in case map to the same
            // key.
            return storesByType.computeIfAbsent(
                type,
                key -> database.openStore(
                    storeName(key),
                    type.isCaseInsensitiveId() ? Codec.lowercaseUtf8() : Codec.utf8(),
                    Codec.json(progressClass())
                )
            );
        }

        void removeStore(UserActionProgressType type) {
            // The cache entry is removed first, so a later getStore checks the column family
            // again. A drop failure is rethrown unchecked.
            storesByType.remove(type);

            try {
                database.dropColumnFamily(storeName(type));
            } catch (RocksDBException e) {
                throw new RuntimeException(e);
            }
        }

        private String storeName(UserActionProgressType type) {
            // Column family name: the prefix followed by the type id, for example
            // "activeProgress-" plus that id.
            return prefix + type.getTypeId();
        }
    }
}
