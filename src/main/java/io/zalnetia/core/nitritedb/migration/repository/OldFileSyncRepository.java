/*
 * Opens the old file-sync database under a base path and yields each stored job paired with its
 * history record and the reports folder beside the base path. A null base path, one without a
 * parent, or a missing database folder leaves every store null, so listing returns an empty stream
 * and shutDown and backupRepository do nothing. listMigratedJobsAndReports is lazy: it walks job
 * entries in store order, fetches the history with the same key and drops jobs that have none.
 */
package io.zalnetia.core.nitritedb.migration.repository;

import io.zalnetia.common.util.MigrationBackup;
import io.zalnetia.common.util.structs.EntryIterator;
import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDBAdaptor;
import io.zalnetia.core.nitritedb.migration.repository.fileSync.MigratedJobAndReports;
import io.zalnetia.core.nitritedb.migration.repository.fileSync.OldFileSyncJobHistoryObject;
import io.zalnetia.core.nitritedb.migration.repository.fileSync.OldFileSyncJobObject;
import io.zalnetia.DbInitException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class OldFileSyncRepository {

    private static final String DB_NAME = "fileSync";
    private static final String REPORTS_FOLDER_NAME = "file-sync-reports";

    private final Path repositoryPath;
    private final Path oldReportsFolder;

    private final NitriteDBAdaptor nitriteDBAdaptor;

    private final NitriteDBAdaptor.Store<String, OldFileSyncJobObject> jobStore;
    private final NitriteDBAdaptor.Store<String, OldFileSyncJobHistoryObject> historyStore;

    public static boolean hasOldDBData(Path basePath) {
        // The parent is required because the reports folder is resolved against it.
        if (basePath == null || basePath.getParent() == null) return false;
        Path oldRepositoryPath = basePath.resolve(DB_NAME);
        return Files.exists(oldRepositoryPath);
    }

    public OldFileSyncRepository(Path basePath) throws DbInitException {
        if (basePath == null || basePath.getParent() == null) {
            repositoryPath = null;
            oldReportsFolder = null;
            nitriteDBAdaptor = null;
            jobStore = null;
            historyStore = null;
            return;
        }
        Path oldRepositoryPath = basePath.resolve(DB_NAME);

        if (Files.notExists(oldRepositoryPath)) {
            repositoryPath = null;
            oldReportsFolder = null;
            nitriteDBAdaptor = null;

            jobStore = null;
            historyStore = null;
            return;
        }

        repositoryPath = oldRepositoryPath;
        // Sibling of the base path: base "a/b" gives "a/file-sync-reports".
        oldReportsFolder = basePath.getParent().resolve(REPORTS_FOLDER_NAME);

        // Unlike the other two repositories here, no class-name table is passed to the adaptor.
        nitriteDBAdaptor = new NitriteDBAdaptor(oldRepositoryPath);

        // Job and history stores both index the "id" field, and listing relies on a job and its
        // history sharing the same String key.
        jobStore = nitriteDBAdaptor.getStoreWithIndex(
                "org.zalnetia.core.nitritedb.objects.FileSyncJobObject",
                "jobs",
                OldFileSyncJobObject.DOC_CONVERTER,
                "id",
                OldFileSyncJobObject.INDEX_KEY_TYPE
        );

        historyStore = nitriteDBAdaptor.getStoreWithIndex(
                "org.zalnetia.core.nitritedb.objects.FileSyncJobHistoryObject",
                "histories",
                OldFileSyncJobHistoryObject.DOC_CONVERTER,
                "id",
                OldFileSyncJobHistoryObject.INDEX_KEY_TYPE
        );
    }

    public Path getRepositoryPath() {
        return repositoryPath;
    }

    public Path getOldReportsFolder() {
        return oldReportsFolder;
    }

    public Stream<MigratedJobAndReports> listMigratedJobsAndReports() {
        if (jobStore == null || historyStore == null) return Stream.empty();

        EntryIterator entryIterator = jobStore.entries();
        // EntryIterator is raw, hence the raw casts; the caller must close the returned stream,
        // for example with try-with-resources, because onClose is what closes the entry iterator.
        return ((Stream) StreamSupport.stream(
                        Spliterators.spliteratorUnknownSize(entryIterator, Spliterator.ORDERED), false)
                .onClose(entryIterator::close))
                .mapMulti((BiConsumer<Map.Entry, Consumer>) (entry, consumer) -> {
                    String key = (String) entry.getKey();
                    OldFileSyncJobObject old = (OldFileSyncJobObject) entry.getValue();
                    // One history lookup per job, made as the stream is consumed rather than up
                    // front.
                    OldFileSyncJobHistoryObject oldHistory = historyStore.get(key);
                    // A job without a history produces no element.
                    if (oldHistory == null) return;

                    MigratedJobAndReports job = new MigratedJobAndReports(old, oldHistory, oldReportsFolder);
                    consumer.accept(job);
                });
    }

    public void shutDown() {
        if (nitriteDBAdaptor != null) {
            nitriteDBAdaptor.close();
        }
    }

    public void backupRepository(Path backupPath) throws IOException {
        // An instance with no database skips the backup; the copy is stored under DB_NAME.
        if (repositoryPath == null) return;

        MigrationBackup.backupFolder("file sync DB", repositoryPath, backupPath, DB_NAME);
    }
}
