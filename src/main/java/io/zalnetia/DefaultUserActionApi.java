/*
 * Connects a repository of user-action progress records and log entries to the front-end model
 * types, and restarts interrupted work after a start-up. The constructor deletes stored
 * clean-cache and rollback progress. initialize then injects five collaborators, and it must run
 * before resumeIncompleteOperations or any live-state query, because those dereference the
 * collaborators. Active records are read under the lock of the service that updates them and
 * merged with that service's live state. Finished records are converted directly. Static switches
 * map core enums and records to their front-end counterparts, and the write-side methods hand off
 * one-to-one to the repository.
 */
package io.zalnetia;

import com.google.common.collect.Range;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.object.OwnerStatus;
import io.zalnetia.common.model.userActions.log.FeUserActionLogType;
import io.zalnetia.common.model.userActions.log.UserActionLog;
import io.zalnetia.common.model.userActions.log.UserActionLogFilter;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.general.exceptions.OperationNotAllowedException;
import io.zalnetia.core.rocksdb.repository.userActions.log.UserActionLogType;
import io.zalnetia.core.rocksdb.repository.userActions.progress.CleanCacheProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.DeleteAllTrashVersionsProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.DeleteObjectProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.DeleteTrashProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.DownloadObjectProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.RehydrateObjectProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.RollbackVolumeProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionError;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgress;
import io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgressType;
import io.zalnetia.core.storageService.cache.CacheManager;
import io.zalnetia.core.storageService.cache.CacheUsage;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class DefaultUserActionApi implements UserActionProgressQuery {

    /**
     * Built during field initialization, so the repository already exists when the constructor
     * body clears progress types; close releases it.
     */
    private final io.zalnetia.core.rocksdb.repository.UserActionRepository repository
            = new io.zalnetia.core.rocksdb.repository.UserActionRepository();

    /**
     * The collaborator fields stay null until initialize runs; resumeIncompleteOperations and most
     * branches of createProgressInfo dereference them or lock on their monitors.
     */
    private CacheManager cacheManager;
    private io.zalnetia.core.general.rollback.RollbackService rollbackManager;
    private DeletionService objectDeleter;
    private RecoveryCoordinator recoveryCoordinator;
    private FolderProvider trashCleaner;


    /**
     * Clearing CLEAN_CACHE and ROLLBACK_VOLUME here removes any such records left by an earlier
     * run before a caller can read them; resumeIncompleteOperations has no branch for either kind.
     */
    public DefaultUserActionApi() throws DataPlaneInitException {
        this.repository.clearProgressType(UserActionProgressType.CLEAN_CACHE);
        this.repository.clearProgressType(UserActionProgressType.ROLLBACK_VOLUME);
    }

    /**
     * Each argument goes through Objects.requireNonNull, so a null throws NullPointerException;
     * fields assigned before the failing one keep their new values.
     */
    public void initialize(
            CacheManager cacheManager,
            io.zalnetia.core.general.rollback.RollbackService rollbackManager,
            DeletionService objectDeleter,
            RecoveryCoordinator recoveryCoordinator,
            FolderProvider trashCleaner) {

        this.cacheManager = Objects.requireNonNull(cacheManager);
        this.rollbackManager = Objects.requireNonNull(rollbackManager);
        this.objectDeleter = Objects.requireNonNull(objectDeleter);
        this.recoveryCoordinator = Objects.requireNonNull(recoveryCoordinator);
        this.trashCleaner = Objects.requireNonNull(trashCleaner);
    }

    /**
     * Runs in a fixed order: downloads under the cache manager's download lock, then object
     * deletes, trash deletes and trash-version deletes with no lock, and finally the recovery
     * coordinator. An exception escaping one phase skips every later phase.
     */
    public void resumeIncompleteOperations() {
        // The download lock is taken before the stream opens and is released in finally, so no
        // download starts or ends while stored records are compared with live downloads.
        Lock cacheEvictionLock = this.cacheManager.getDownloadLock();

        cacheEvictionLock.lock();
        try (Stream<String> downloads = this.repository.streamActiveIds(
                UserActionProgressType.DOWNLOAD_OBJECT)) {

            downloads.forEach(objectKey -> {
                DownloadState activeDownload =
                        this.cacheManager.getActiveDownload(objectKey);

                // A recorded download that is no longer running was interrupted
                if (activeDownload == null ||
                        !activeDownload.isRunning()) {

                    Loggers.systemLogger.warn(
                            "Resuming incomplete download '{}'",
                            objectKey);

                    // The CRASH_RECOVERY_ABORT error is recorded for the key before the restart is
                    // attempted, so it is set even if the resume below fails.
                    this.cacheManager.setError(
                            objectKey,
                            new UserActionError(
                                    UserErrorType.CRASH_RECOVERY_ABORT,
                                    null));

                    try {
                        // The stored record supplies the path that resumeDownload restarts. When
                        // the metadata is missing or the operation is not allowed, the record is
                        // cleared instead of rethrowing. Any other exception leaves this loop, and
                        // the lock is still released by finally.
                        this.cacheManager.resumeDownload(this.repository.<DownloadObjectProgress>getActiveProgress(
                                UserActionProgressType.DOWNLOAD_OBJECT, objectKey).getPath());
                    } catch (MetadataNotFoundException | OperationNotAllowedException exception) {
                        this.clearProgress(
                                UserActionProgressType.DOWNLOAD_OBJECT,
                                objectKey);
                    }
                }
            });
        } finally {
            cacheEvictionLock.unlock();
        }

        try (Stream<String> deletions = this.repository.streamActiveIds(
                UserActionProgressType.DELETE_OBJECT)) {

            // Deletions run one after another on this thread, with no lock held. Each record's path
            // is passed to deleteObject again.
            deletions.forEach(objectKey -> {
                Loggers.systemLogger.warn(
                        "Resuming incomplete delete '{}'",
                        objectKey);

                // The stored record's name, not the stream key, is what submitPathDelete receives.
                this.objectDeleter.submitPathDelete(this.repository.<DeleteObjectProgress>getActiveProgress(
                        UserActionProgressType.DELETE_OBJECT, objectKey).getName());
            });
        }

        try (Stream<String> trashDeletions = this.repository.streamActiveIds(
                UserActionProgressType.DELETE_TRASH)) {

            trashDeletions.forEach(objectKey -> {
                Loggers.systemLogger.warn(
                        "Resuming incomplete trash delete '{}'",
                        objectKey);

                // deleteTrash is called directly on this thread with the record's name, one record
                // after another.
                this.trashCleaner.deleteTrash(this.repository.<DeleteTrashProgress>getActiveProgress(
                        UserActionProgressType.DELETE_TRASH, objectKey).getName());
            });
        }

        try (Stream<String> deleteAllTrashVersions =
                     this.repository.streamActiveIds(UserActionProgressType.DELETE_ALL_TRASH_VERSIONS)) {

            deleteAllTrashVersions.forEach(objectKey -> {
                Loggers.systemLogger.warn(
                        "Resuming incomplete delete all trash versions '{}'",
                        objectKey);

                // Each stored record's name is passed to submitTrashVersionDelete.
                this.objectDeleter.submitTrashVersionDelete(this.repository.<DeleteAllTrashVersionsProgress>getActiveProgress(
                        UserActionProgressType.DELETE_ALL_TRASH_VERSIONS, objectKey).getName());
            });
        }

        // Reached only when the four loops above finish without an exception; the coordinator gets
        // this instance so it can read and write progress through it.
        this.recoveryCoordinator.resumeIncomplete(
                this);
    }

    /**
     * Wraps type and message in a core log entry; findUserActionLogs later reads these back
     * filtered by time range and type.
     */
    public void addLogEntry(
            UserActionLogType logType, String message) {

        this.repository.saveLogEntry(
                new io.zalnetia.core.rocksdb.repository.userActions.log.UserActionLog(
                        logType,
                        message));
    }

    /**
     * Passes back the boolean saveActiveProgress reports; updates to an existing record go through
     * saveProgress instead.
     */
    public <T extends UserActionProgress<T>> boolean insertProgress(T activeRecord) {
        return this.repository.saveActiveProgress(activeRecord);
    }

    public <T extends UserActionProgress<T>> void saveProgress(T activeRecord) {
        this.repository.updateActiveProgress(activeRecord);
    }

    /**
     * Removes an active record by type and key, as done in the download branch of
     * resumeIncompleteOperations. removeProgress instead passes the whole record to
     * finishProgress.
     */
    public void clearProgress(UserActionProgressType type, String objectKey) {
        this.repository.removeActiveProgress(type, objectKey);
    }

    public void removeProgress(UserActionProgress<?> activeRecord) {
        this.repository.finishProgress(activeRecord);
    }

    /**
     * Exact lookup of an active record by id. findProgress below matches by prefix instead.
     */
    public <T extends UserActionProgress<T>> T loadProgress(UserActionProgressType type, String progressId) {
        return this.repository.getActiveProgress(type, progressId);
    }

    public <T extends UserActionProgress<T>> T findProgress(UserActionProgressType type, String objectKey) {
        return this.repository.findActiveProgressByPrefix(type, objectKey);
    }

    /**
     * getProgressRecord and getLatestProgressRecord mirror loadProgress and findProgress (exact id
     * versus prefix) but use the repository's findProgress lookups.
     */
    public <T extends UserActionProgress<T>> T getProgressRecord(UserActionProgressType type, String progressId) {
        return this.repository.findProgressByTypeAndId(type, progressId);
    }

    public <T extends UserActionProgress<T>> T getLatestProgressRecord(
            UserActionProgressType type, String objectKey) {

        return this.repository.findProgressByTypeAndPrefix(type, objectKey);
    }

    /**
     * The owner is the active id the repository matches for the key, or null. The flag is true
     * only when an owner exists and differs from the key ignoring case. For key "docs", owner
     * "Docs" gives false and a null owner gives false. The third value is the repository's finish
     * time for the key.
     */
    public OwnerStatus getObjectInfo(UserActionProgressType type, String objectKey) {
        String operationOwner = this.repository.findActiveIdByPrefix(type, objectKey);
        return new OwnerStatus(
                operationOwner,
                operationOwner != null && !objectKey.equalsIgnoreCase(operationOwner),
                this.repository.getFinishedAt(type, objectKey));
    }


    @Override
    public List<UserActionLog> findUserActionLogs(UserActionLogFilter filter) {
        // Both bounds give a half-open range: with notBefore 10:00 and notAfter 11:00, an entry at
        // 10:00 is included and one at 11:00 is not.
        Range<Instant> timeRange = toTimeRange(filter.getNotBefore(), filter.getNotAfter());
        // A null filter type maps to null, which the filter below treats as "every type".
        UserActionLogType logType = toCoreLogType(filter.getType());
        // try-with-resources closes the repository stream once the list has been collected.
        try (Stream<io.zalnetia.core.rocksdb.repository.userActions.log.UserActionLog> log = this.repository.streamLogEntries(timeRange)) {
            return log
                    .filter(l -> logType == null || l.getType().equals(logType))
                    .map(l -> new UserActionLog(
                            toFeLogType(l.getType()),
                            l.getMessage()))
                    .collect(Collectors.toList());
        }
    }

    @Override
    public io.zalnetia.common.model.userActions.progress.UserActionProgress getProgressByTypeAndName(FeUserActionProgressType feType, String objectKey) {
        io.zalnetia.common.model.userActions.progress.UserActionProgress info = this.createProgressInfo(feType, objectKey);
        if (info != null) {
            return info;
        }
        // An unmapped or null front-end type throws inside toCoreProgressType before the
        // repository is queried.
        UserActionProgressType gracefulType = toCoreProgressType(feType);
        io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgress<?> gracefulProgress = this.repository.findProgressByTypeAndId(gracefulType, objectKey);
        if (gracefulProgress == null) {
            return null;
        }
        return toProgressInfo(gracefulProgress);
    }

    @Override
    public List<io.zalnetia.common.model.userActions.progress.UserActionProgress> listProgressByType(FeUserActionProgressType feType) {
        UserActionProgressType gracefulType = toCoreProgressType(feType);
        try (Stream<String> progressIds = this.repository.streamActiveIds(gracefulType)) {
            return progressIds.map(objectKey -> {
                io.zalnetia.common.model.userActions.progress.UserActionProgress info = this.createProgressInfo(feType, objectKey);
                if (info != null) {
                    return info;
                }
                return null;
            }).filter(Objects::nonNull).toList();
        }
    }

    /**
     * The cast to T is unchecked, so a T that does not match progressType only fails where the
     * caller uses an element. Null loads are filtered out, as in listProgressByType.
     */
    @SuppressWarnings("unchecked")
    public <T extends UserActionProgress<T>> List<T> listProgressRecords(UserActionProgressType progressType) {
        try (Stream<String> progressIds = this.repository.streamActiveIds(progressType)) {
            return progressIds.map(objectKey -> {
                T info = (T) this.loadProgress(progressType, objectKey);
                if (info != null) {
                    return info;
                }
                return null;
            }).filter(Objects::nonNull).toList();
        }
    }

    /**
     * Each case reads the active record and yields null when there is none for the id. Most cases
     * hold the lock of the service that updates that kind, so the record and any live state are
     * read together under it. Every front-end record built here carries the stored record's
     * timestamp.
     */
    private io.zalnetia.common.model.userActions.progress.UserActionProgress createProgressInfo(FeUserActionProgressType progressType, String progressId) {
        return switch (progressType) {
            case CLEAN_CACHE -> {
                // The cache manager's cacheLock monitor, also used by that service, guards the
                // clean-cache record and the usage statistics read together.
                synchronized (this.cacheManager.cacheLock) {
                    CleanCacheProgress cleanProgress = (CleanCacheProgress) this.repository.getActiveProgress(
                            UserActionProgressType.CLEAN_CACHE,
                            progressId);

                    if (cleanProgress == null) {
                        yield null;
                    }

                    // With no statistics, the result reports a fill ratio of 0 and no progress
                    // text. Otherwise the progress text is the statistics progress's toString, or
                    // null.
                    CacheUsage statistics = this.cacheManager.getProgress(progressId);
                    if (statistics == null) {
                        yield new io.zalnetia.common.model.userActions.progress.CleanCacheProgress(progressId,
                                cleanProgress.getTimestamp(),
                                0,
                                null);
                    } else {
                        yield new io.zalnetia.common.model.userActions.progress.CleanCacheProgress(progressId,
                                cleanProgress.getTimestamp(),
                                statistics.getFillRatio(),
                                statistics.getProgress() != null ? statistics.getProgress().toString() : null);

                    }
                }
            }
            case DOWNLOAD_OBJECT -> {
                // This is the same download lock resumeIncompleteOperations holds, and unlock sits
                // in finally so a yield from inside try still releases it.
                Lock lock = this.cacheManager.getDownloadLock();
                lock.lock();
                try {
                    io.zalnetia.core.rocksdb.repository.userActions.progress.DownloadObjectProgress downloadRecord
                            = (DownloadObjectProgress) this.repository.getActiveProgress(
                            UserActionProgressType.DOWNLOAD_OBJECT,
                            progressId);
                    if (downloadRecord == null) {
                        yield null;
                    }

                    DownloadState activeDownload =
                            this.cacheManager.getActiveDownload(progressId);

                    // With no active download, the record is still reported with zero bytes and
                    // files. Only a folder's download shows its file count; none has a log file.
                    if (activeDownload != null) {
                        yield new io.zalnetia.common.model.userActions.progress.DownloadObjectProgress(
                                progressId,
                                downloadRecord.getTimestamp(),
                                activeDownload.isFolder(),
                                activeDownload.getDownloadedBytes(),
                                activeDownload.getTotalBytes(),
                                activeDownload.getError(),
                                null,
                                activeDownload.getDownloadedFiles(),
                                activeDownload.getTotalFiles());
                    } else {
                        yield new io.zalnetia.common.model.userActions.progress.DownloadObjectProgress(
                                progressId,
                                downloadRecord.getTimestamp(),
                                false,
                                0,
                                0,
                                null,
                                null,
                                0,
                                0);
                    }
                } finally {
                    lock.unlock();
                }
            }
            // Held under the recovery coordinator's rehydrateLock while the record is read.
            case REHYDRATE_OBJECT -> {
                synchronized (this.recoveryCoordinator.rehydrateLock) {
                    RehydrateObjectProgress rehydrateProgress = (RehydrateObjectProgress) this.repository.getActiveProgress(
                            UserActionProgressType.REHYDRATE_OBJECT,
                            progressId);

                    if (rehydrateProgress == null) {
                        yield null;
                    }
                    // A restoredAt of 0 marks a record not yet restored. Then both the restore
                    // time and the error message are reported as null, even if the record holds an
                    // error message.
                    if (rehydrateProgress.getRestoredAt() != 0) {
                        yield new io.zalnetia.common.model.userActions.progress.RehydrateObjectProgress(
                                progressId,
                                rehydrateProgress.getTimestamp(),
                                Instant.ofEpochMilli(rehydrateProgress.getRestoredAt()),
                                rehydrateProgress.getErrorMessage());
                    } else {
                        yield new io.zalnetia.common.model.userActions.progress.RehydrateObjectProgress(
                                progressId,
                                rehydrateProgress.getTimestamp(),
                                null,
                                null);
                    }
                }
            }
            case DELETE_OBJECT -> {
                // The deletion service's pathLock is held while the record is read.
                synchronized (this.objectDeleter.pathLock) {
                    DeleteObjectProgress deleteProgress = (DeleteObjectProgress) this.repository.getActiveProgress(
                            UserActionProgressType.DELETE_OBJECT,
                            progressId);

                    if (deleteProgress == null) {
                        yield null;
                    } else if (deleteProgress.getObject() != null) {
                        yield new io.zalnetia.common.model.userActions.progress.DeleteObjectProgress(
                                progressId,
                                deleteProgress.getTimestamp(),
                                deleteProgress.getObject().getFileCount(),
                                deleteProgress.getObject().getFolderCount(),
                                deleteProgress.getObject().getTotalSize(),
                                deleteProgress.getErrorMessage());
                    } else {
                        yield new io.zalnetia.common.model.userActions.progress.DeleteObjectProgress(
                                progressId,
                                deleteProgress.getTimestamp(),
                                0,
                                0,
                                0,
                                null);
                    }
                }
            }
            // The trash record's done, failed and bytes counts are copied when present, and zeros
            // with a null error otherwise.
            case DELETE_TRASH -> {
                DeleteTrashProgress deleteProgress = (DeleteTrashProgress) this.repository.getActiveProgress(
                        UserActionProgressType.DELETE_TRASH,
                        progressId);

                if (deleteProgress == null) {
                    yield null;
                } else if (deleteProgress.getTrash() != null) {
                    yield new io.zalnetia.common.model.userActions.progress.DeleteTrashProgress(
                            progressId,
                            deleteProgress.getTimestamp(),
                            deleteProgress.getTrash().getDone(),
                            deleteProgress.getTrash().getFailed(),
                            deleteProgress.getTrash().getBytes(),
                            deleteProgress.getErrorMessage());
                } else {
                    yield new io.zalnetia.common.model.userActions.progress.DeleteTrashProgress(
                            progressId,
                            deleteProgress.getTimestamp(),
                            0,
                            0,
                            0,
                            null);
                }
            }
            case DELETE_ALL_TRASH_VERSIONS -> {
                // Held under the deletion service's versionLock. Unlike the other cases, the
                // record is assigned through the generic return type without an explicit cast.
                synchronized (this.objectDeleter.versionLock) {
                    DeleteAllTrashVersionsProgress deleteProgress = this.repository.getActiveProgress(
                            UserActionProgressType.DELETE_ALL_TRASH_VERSIONS,
                            progressId);

                    if (deleteProgress == null) {
                        yield null;
                    } else if (deleteProgress.getTrash() != null) {
                        yield new io.zalnetia.common.model.userActions.progress.DeleteAllTrashVersionsProgress(
                                progressId,
                                deleteProgress.getTimestamp(),
                                deleteProgress.getTrash().getVersionCount(),
                                deleteProgress.getTrash().getTotalSize(),
                                deleteProgress.getErrorMessage());
                    } else {
                        yield new io.zalnetia.common.model.userActions.progress.DeleteAllTrashVersionsProgress(
                                progressId,
                                deleteProgress.getTimestamp(),
                                0,
                                0,
                                null);
                    }
                }
            }
            case ROLLBACK_VOLUME -> {
                // Read under the rollback service's lock monitor.
                synchronized (this.rollbackManager.lock) {
                    RollbackVolumeProgress rollbackProgress = (RollbackVolumeProgress) this.repository.getActiveProgress(
                            UserActionProgressType.ROLLBACK_VOLUME,
                            progressId);

                    if (rollbackProgress == null) {
                        yield null;
                    } else {
                        // Every field comes from getRollback(), so a stored rollback record is
                        // expected to always carry details.
                        yield new io.zalnetia.common.model.userActions.progress.RollbackVolumeProgress(
                                progressId,
                                rollbackProgress.getTimestamp(),
                                rollbackProgress.getRollback().getEmail(),
                                rollbackProgress.getRollback().getNamespace(),
                                Instant.ofEpochMilli(rollbackProgress.getRollback().getRollbackDate()),
                                rollbackProgress.getRollback().getRestoredFromTrashCount(),
                                rollbackProgress.getRollback().getSentToTrashCount(),
                                rollbackProgress.getRollback().getMovedCount(),
                                rollbackProgress.getRollback().getRestoredVersionsCount(),
                                rollbackProgress.getRollback().getProgressText());
                    }
                }
            }
        };
    }

    @Override
    public Map<FeUserActionProgressType, Long> countProgressByType(Set<FeUserActionProgressType> types) {
        return types.stream()
                .collect(Collectors.toMap(t -> t, t -> this.repository.countActiveProgress(toCoreProgressType(t))));
    }

    @Override
    public io.zalnetia.common.model.userActions.progress.UserActionProgress getProgressByName(String progressName) {
        io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgress<?> gracefulProgress = this.repository.getFinishedProgress(progressName);
        if (gracefulProgress == null) {
            return null;
        }
        return toProgressInfo(gracefulProgress);
    }

    @Override
    public List<io.zalnetia.common.model.userActions.progress.UserActionProgress> listProgressByTypeAll(FeUserActionProgressType feType) {
        UserActionProgressType coreType = toCoreProgressType(feType);
        try (Stream<io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgress<?>> progressIds = this.repository.streamFinishedProgress()) {
            return progressIds
                    .filter(p -> p.getType() == coreType)
                    .map(DefaultUserActionApi::toProgressInfo)
                    .toList();
        }
    }

    @Override
    public List<String> listProgressTypeNames(Set<FeUserActionProgressType> progressType) {
        try (Stream<io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgress<?>> progressIds = this.repository.streamFinishedProgress()) {
            return progressIds
                    .filter(p -> progressType.contains(toFeProgressType(p.getType())))
                    .map(io.zalnetia.core.rocksdb.repository.userActions.progress.UserActionProgress::getTimestampText)
                    .toList();
        }
    }

    /**
     * Passes straight to the repository's own cleanUpProgress.
     */
    public void cleanUpProgress() {
        this.repository.cleanUpProgress();
    }

    /** Closes the repository, releasing its database lock for the next data plane. */
    public void close() {
        this.repository.close();
    }

    /**
     * Picks one of four Guava ranges. Both bounds give closedOpen, only notBefore gives atLeast
     * (inclusive), only notAfter gives lessThan (exclusive), and neither gives all.
     */
    private static com.google.common.collect.Range<Instant> toTimeRange(Instant notBefore, Instant notAfter) {
        return notBefore != null
                ? (notAfter != null
                ? Range.closedOpen(notBefore, notAfter)
                : Range.atLeast(notBefore))
                : (notAfter != null
                ? Range.lessThan(notAfter)
                : Range.all());
    }

    /**
     * The case null label makes a null filter type yield null instead of throwing.
     */
    private static UserActionLogType toCoreLogType(FeUserActionLogType feType) {
        return switch (feType) {
            case null -> null;
            case OBJECT -> UserActionLogType.OBJECT;
            case CACHE -> UserActionLogType.CACHE;
            case VOLUME -> UserActionLogType.VOLUME;
        };
    }

    /**
     * Has no case null, so a null core type throws NullPointerException.
     */
    private static FeUserActionLogType toFeLogType(UserActionLogType coreType) {
        return switch (coreType) {
            case OBJECT -> FeUserActionLogType.OBJECT;
            case CACHE -> FeUserActionLogType.CACHE;
            case VOLUME -> FeUserActionLogType.VOLUME;
        };
    }

    /**
     * Has no case null either, so every caller passing a null front-end type gets a
     * NullPointerException.
     */
    private static UserActionProgressType toCoreProgressType(FeUserActionProgressType feType) {
        return switch (feType) {
            case CLEAN_CACHE -> UserActionProgressType.CLEAN_CACHE;
            case ROLLBACK_VOLUME -> UserActionProgressType.ROLLBACK_VOLUME;
            case DOWNLOAD_OBJECT -> UserActionProgressType.DOWNLOAD_OBJECT;
            case REHYDRATE_OBJECT -> UserActionProgressType.REHYDRATE_OBJECT;
            case DELETE_OBJECT -> UserActionProgressType.DELETE_OBJECT;
            case DELETE_TRASH -> UserActionProgressType.DELETE_TRASH;
            case DELETE_ALL_TRASH_VERSIONS -> UserActionProgressType.DELETE_ALL_TRASH_VERSIONS;
        };
    }

    /**
     * Inverse of toCoreProgressType; listProgressTypeNames uses it to test membership in a
     * front-end type set.
     */
    private static FeUserActionProgressType toFeProgressType(UserActionProgressType coreType) {
        return switch (coreType) {
            case DOWNLOAD_OBJECT -> FeUserActionProgressType.DOWNLOAD_OBJECT;
            case REHYDRATE_OBJECT -> FeUserActionProgressType.REHYDRATE_OBJECT;
            case DELETE_OBJECT -> FeUserActionProgressType.DELETE_OBJECT;
            case CLEAN_CACHE -> FeUserActionProgressType.CLEAN_CACHE;
            case ROLLBACK_VOLUME -> FeUserActionProgressType.ROLLBACK_VOLUME;
            case DELETE_TRASH -> FeUserActionProgressType.DELETE_TRASH;
            case DELETE_ALL_TRASH_VERSIONS -> FeUserActionProgressType.DELETE_ALL_TRASH_VERSIONS;
        };
    }

    /**
     * Converts a finished core record to its front-end form. With no default branch, this switch
     * must cover every subtype the compiler knows of, so a new progress kind needs a case here.
     */
    private static io.zalnetia.common.model.userActions.progress.UserActionProgress toProgressInfo(UserActionProgress<?> coreProgress) {
        io.zalnetia.common.model.userActions.progress.UserActionProgress info = switch (coreProgress) {
            case CleanCacheProgress ccp -> new io.zalnetia.common.model.userActions.progress.CleanCacheProgress(ccp.getName(),
                    ccp.getTimestamp(),
                    ccp.getProgress(),
                    ccp.getErrorMessage());
            case RollbackVolumeProgress rvp -> new io.zalnetia.common.model.userActions.progress.RollbackVolumeProgress(rvp.getName(),
                    rvp.getTimestamp(),
                    rvp.getRollback().getEmail(),
                    rvp.getRollback().getNamespace(),
                    Instant.ofEpochMilli(rvp.getRollback().getRollbackDate()),
                    rvp.getRollback().getRestoredFromTrashCount(),
                    rvp.getRollback().getSentToTrashCount(),
                    rvp.getRollback().getMovedCount(),
                    rvp.getRollback().getRestoredVersionsCount(),
                    rvp.getRollback().getProgressText());
            case DownloadObjectProgress dop -> new io.zalnetia.common.model.userActions.progress.DownloadObjectProgress(dop.getName(),
                    dop.getTimestamp(),
                    dop.isFolder(),
                    dop.getBytesDownloaded(),
                    dop.getTotalBytes(),
                    dop.getErrorMessage(),
                    null,
                    dop.getDownloadedFiles(),
                    dop.getTotalFiles());
            // A restoredAt of 0 becomes a null restore time, but the error message is copied
            // either way, unlike the live branch in createProgressInfo.
            case RehydrateObjectProgress rop -> new io.zalnetia.common.model.userActions.progress.RehydrateObjectProgress(rop.getName(),
                    rop.getTimestamp(),
                    rop.getRestoredAt() != 0 ? Instant.ofEpochMilli(rop.getRestoredAt()) : null,
                    rop.getErrorMessage());
            // Missing object details become zero counts and size, while the error message is still
            // copied.
            case DeleteObjectProgress top -> new io.zalnetia.common.model.userActions.progress.DeleteObjectProgress(top.getName(),
                    top.getTimestamp(),
                    top.getObject() != null ? top.getObject().getFileCount() : 0,
                    top.getObject() != null ? top.getObject().getFolderCount() : 0,
                    top.getObject() != null ? top.getObject().getTotalSize() : 0,
                    top.getErrorMessage());
            // Only trash records have their name passed through TrashInodes.toObjectKey before
            // being reported. The other kinds report the stored name unchanged.
            case DeleteTrashProgress dtp -> new io.zalnetia.common.model.userActions.progress.DeleteTrashProgress(TrashInodes.toObjectKey(dtp.getName()),
                    dtp.getTimestamp(),
                    dtp.getTrash().getDone(),
                    dtp.getTrash().getFailed(),
                    dtp.getTrash().getBytes(),
                    dtp.getErrorMessage());
            case DeleteAllTrashVersionsProgress datvp -> new io.zalnetia.common.model.userActions.progress.DeleteAllTrashVersionsProgress(datvp.getName(),
                    datvp.getTimestamp(),
                    datvp.getTrash().getVersionCount(),
                    datvp.getTrash().getTotalSize(),
                    datvp.getErrorMessage());
        };
        // Every converted record gets the timestamp text as progress id and the timestamp instant
        // as finish time. This is how finished records line up with listProgressTypeNames.
        info.setProgressId(coreProgress.getTimestampText());
        info.setFinishTime(coreProgress.getTimestampInstant());
        return info;
    }

    /**
     * Stops at the first id the repository has a record for. An empty list returns false without
     * querying.
     */
    public boolean hasAnyProgress(UserActionProgressType progressType, List<String> progressIds) {
        for (String progressId : progressIds) {
            if (this.repository.hasProgress(progressType, progressId)) {
                return true;
            }
        }
        return false;
    }

}
