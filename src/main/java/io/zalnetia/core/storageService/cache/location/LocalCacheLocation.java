/*
 * Stores cache files in a local directory tree under the folder of a CacheLocalPathHolder, which
 * is also the only state behind equality and hashing. A file lives at root/<first
 * segment>/<n1>/<n2>/.../<name>, where the integer levels come from each sub-path of the data
 * source's MigrationPlan. Delete, exists, read and write try those sub-paths in plan order, and
 * while the plan reports migration they run under a lock on the interned string "cacheMig" plus
 * the hash. migrateFiles moves files between sub-path depths, and verifyIo exercises create,
 * write, read, list and delete in the root.
 */
package io.zalnetia.core.storageService.cache.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.report.Report;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.storageService.cache.CacheManager;
import io.zalnetia.core.storageService.cache.CacheUtils;
import io.zalnetia.BlockDataSource;
import io.zalnetia.MigrationPlan;
import io.zalnetia.CacheLevelMigrator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

public class LocalCacheLocation extends CacheDiskLocation {
    private final CacheLocalPathHolder pathHolder;

    /**
     * Wraps the path with CacheLocalPathHolder.ofLatest, whereas fromPath uses ofLegacy; both
     * reach the private constructor, which rejects a null holder with NullPointerException.
     */
    public LocalCacheLocation(Path rawPath) {
        this(CacheLocalPathHolder.ofLatest(rawPath));
    }

    private LocalCacheLocation(CacheLocalPathHolder holder) {
        super(CacheType.LOCAL);
        this.pathHolder = Objects.requireNonNull(holder);
    }

    public static LocalCacheLocation fromPath(Path rawPath) {
        return new LocalCacheLocation(CacheLocalPathHolder.ofLegacy(rawPath));
    }

    /**
     * Jackson entry point: the "cacheFolder" property is read as the holder that getPathHolder
     * writes.
     */
    @JsonCreator
    public static LocalCacheLocation fromPathHolder(@JsonProperty("cacheFolder") CacheLocalPathHolder pathHolder) {
        return new LocalCacheLocation(pathHolder);
    }

    @JsonProperty("cacheFolder")
    public CacheLocalPathHolder getPathHolder() {
        return pathHolder;
    }

    public Path getFolder() {
        return pathHolder.getPath();
    }

    /**
     * Name of the file store holding the folder, so locations on the same store share it; unlike
     * getKey it does not depend on the path string.
     */
    @JsonIgnore
    public String getCacheKey() {
        return CacheUtils.getStoreName(CacheUtils.findFileStore(getFolder()));
    }

    @Override
    public String getPathString() {
        return getFolder().toString();
    }


    /**
     * Creates ten files with random 16-character names in the root, then for each writes 1000,
     * 10000 and 100000 random bytes from offset 0, reopening the file each time, and reads the
     * same count back; a mismatch throws IOException. It then lists the root and throws if a
     * created file is absent. The finally block deletes the created files whether or not a check
     * failed.
     */
    @Override
    @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Random content for an IO test; not a secret")
    public void verifyIo(CacheManager cacheManager, Report report) throws IOException {
        final int[] sizes = new int[]{1000, 10000, 100000};
        final List<File> files = new ArrayList<>();
        final Random random = new Random();

        final int numberOfFiles = 10;
        for (int i = 0; i < numberOfFiles; i++) {
            final String fileName = CommonUtils.randomString(16);
            final File f = getFolder().resolve(fileName).toFile();
            report.appendLine("Creating file '%s'", f);
            f.createNewFile();
            files.add(f);
        }
        try {
            for (File f : files) {
                for (int size : sizes) {
                    final byte[] writeBuffer = new byte[size];
                    final byte[] readBuffer = new byte[size];
                    random.nextBytes(writeBuffer);
                    try (final RandomAccessFile writer = new RandomAccessFile(f, "rw")) {
                        report.appendLine("Writing data into '%s'", f);
                        writer.write(writeBuffer);
                    }
                    // A fresh handle opened after the writer is closed, reading from offset 0
                    // where each write placed its buffer.
                    try (final RandomAccessFile reader = new RandomAccessFile(f, "rw")) {
                        report.appendLine("Reading data from '%s'", f);
                        reader.read(readBuffer);
                    }
                    if (!Arrays.equals(writeBuffer, readBuffer)) {
                        throw new IOException("IO compare problem");
                    }
                }
            }
            final File[] listedFiles = getFolder().toFile().listFiles();
            if (listedFiles == null) {
                throw new IOException("IO list problem");
            }
            final List<File> listedList = new ArrayList<>(Arrays.asList(listedFiles));
            for (File f : files) {
                if (!listedList.contains(f)) {
                    throw new IOException("IO list problem");
                }
            }
        } finally {
            for (File f : files) {
                report.appendLine("Deleting '%s'", f);
                f.delete();
            }
        }
    }

    @Override
    public void createDirectories(CacheManager cacheManager, String _for) throws IOException {
        // A null _for creates only the cache root; otherwise root/_for with any missing parents.
        Files.createDirectories(_for != null ? getFolder().resolve(_for) : getFolder());
    }

    @Override
    public void deleteFolder(CacheManager cacheManager) throws IOException {
        FileUtils.deleteDirectory(getFolder().toFile());
    }

    @Override
    public boolean isAvailable(CacheManager cacheManager) {
        return getFolder().toFile().exists() && CacheUtils.findFileStore(getFolder()) != null;
    }

    @Override
    public long computeSize(CacheManager cacheManager, Predicate<String> neededFiles) throws IOException {
        return CommonUtils.sizeMatching(getFolder(), neededFiles);
    }

    /**
     * Gives 0 when no file store is found or the query throws; 0 is below the base class's
     * low-space threshold, so the next getUsableSpace call queries again.
     */
    @Override
    protected long queryUsableSpace(CacheManager cacheManager) {
        try {
            FileStore fileStore = CacheUtils.findFileStore(getFolder());
            if (fileStore == null) {
                return 0;
            }
            return fileStore.getUsableSpace();
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * For example "x" with sub-path [3, 7] gives root/x/3/7; an empty sub-path gives root/x.
     */
    private Path resolvePath(String hash, List<Integer> subPath) {
        Path path = getFolder().resolve(hash);
        for (Integer subItem : subPath) {
            path = path.resolve(subItem + "");
        }
        return path;
    }

    private Path resolveChild(Path path, String childName) {
        return path.resolve(childName);
    }

    private Path resolveFile(String hash, String childName, List<Integer> subPath) {
        return resolvePath(hash, subPath).resolve(childName);
    }

    /**
     * The _for value goes in as the helpers' first argument, so it becomes the directory segment
     * and the hash becomes the file name; the per-hash lock is taken only while the plan reports
     * migration.
     */
    @Override
    public void deleteFile(final CacheManager cacheManager, final String _for, final String hash, BlockDataSource dataSource) throws IOException {
        MigrationPlan plan = dataSource.getMigrationPlan();
        if (plan.isMigrating()) {
            synchronized (("cacheMig" + hash).intern()) {
                deleteWithFallback(_for, hash, plan.getPaths());
            }
        } else {
            deleteWithFallback(_for, hash, plan.getPaths());
        }
    }

    /**
     * Stops at the first sub-path where Files.delete succeeds; a failure on an earlier sub-path
     * moves on, the last one's exception propagates, and an empty path list returns without
     * deleting anything.
     */
    private void deleteWithFallback(String hash, String childName, List<List<Integer>> paths) throws IOException {
        for (int i = 0; i < paths.size(); i++) {
            List<Integer> subPath = paths.get(i);
            try {
                Files.delete(resolveFile(hash, childName, subPath));
                return;
            } catch (IOException ex) {
                // If it failed and there are more paths, try the next one
                if (i < paths.size() - 1) {
                    continue;
                } else {
                    throw ex;
                }
            }
        }
    }

    @Override
    public boolean fileExists(final CacheManager cacheManager, final String _for, final String hash, BlockDataSource dataSource) {
        MigrationPlan plan = dataSource.getMigrationPlan();
        if (plan.isMigrating()) {
            synchronized (("cacheMig" + hash).intern()) {
                return anyExists(_for, hash, plan.getPaths());
            }
        } else {
            return anyExists(_for, hash, plan.getPaths());
        }
    }

    /**
     * False for an empty list of sub-paths.
     */
    private boolean anyExists(String hash, String childName, List<List<Integer>> paths) {
        for (List<Integer> subPath : paths) {
            if (resolveFile(hash, childName, subPath).toFile().exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * While migrating, writes go to the first plan sub-path that already holds the file, else the
     * last; otherwise always to the last sub-path. "rw" mode keeps any existing content rather
     * than truncating it.
     */
    @Override
    public CacheLocation openForWrite(final CacheManager cacheManager, final String _for, final String hash, BlockDataSource dataSource) throws IOException {
        MigrationPlan plan = dataSource.getMigrationPlan();
        if (plan.isMigrating()) {
            synchronized (("cacheMig" + hash).intern()) {
                return openExisting(_for, hash, plan.getPaths());
            }
        } else {
            return openOrCreate(_for, hash, plan.getPaths().getLast());
        }
    }

    /**
     * With paths [[], [3]] and the file present under both, the copy under [] is opened.
     */
    private CacheLocation openExisting(String hash, String childName, List<List<Integer>> paths) throws IOException {
        for (List<Integer> path : paths) {
            if (anyExists(hash, childName, List.of(path))) {
                return openOrCreate(hash, childName, path);
            }
        }
        return openOrCreate(hash, childName, paths.getLast());
    }

    /**
     * "rw" creates a missing file but not its directories, so a FileNotFoundException first
     * triggers creating the parent tree and a retry. If that fails too, the error is logged, the
     * thread waits two seconds, and an IOException is thrown when the cache root is gone;
     * otherwise directories are created again and a third open is tried, whose failure propagates.
     */
    private CacheLocation openOrCreate(String hash, String childName, List<Integer> subPath) throws IOException {
        Path parent = resolvePath(hash, subPath);
        final File f = resolveChild(parent, childName).toFile();
        try {
            final RandomAccessFile raf = new RandomAccessFile(f, "rw");
            return new RandomAccessCacheFile(raf);
        } catch (FileNotFoundException ex) {
            try {
                Files.createDirectories(parent);
                final RandomAccessFile raf = new RandomAccessFile(f, "rw");
                return new RandomAccessCacheFile(raf);
            } catch (FileNotFoundException exx) {
                Loggers.systemLogger.error("Opening raf for {} went wrong", f.getName(), exx);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see the interruption.
                    Thread.currentThread().interrupt();
                }
                if (!getFolder().toFile().exists()) {
                    IOException toThrow = new IOException();
                    throw toThrow;
                }
                Files.createDirectories(parent);
                final RandomAccessFile raf = new RandomAccessFile(f, "rw");
                return new RandomAccessCacheFile(raf);
            }
        }
    }

    @Override
    public CacheLocation openForRead(final CacheManager cacheManager, final String _for, final String hash, BlockDataSource dataSource) throws FileNotFoundException {
        MigrationPlan plan = dataSource.getMigrationPlan();
        if (plan.isMigrating()) {
            synchronized (("cacheMig" + hash).intern()) {
                return openReadFallback(_for, hash, plan.getPaths());
            }
        } else {
            return openReadFallback(_for, hash, plan.getPaths());
        }
    }

    /**
     * Read-only open at the first sub-path that works; earlier failures are skipped and the last
     * FileNotFoundException is rethrown.
     */
    private CacheLocation openReadFallback(String hash, String childName, List<List<Integer>> paths) throws FileNotFoundException {
        for (int i = 0; i < paths.size(); i++) {
            List<Integer> subPath = paths.get(i);
            try {
                final File f = resolveFile(hash, childName, subPath).toFile();
                final RandomAccessFile raf = new RandomAccessFile(f, "r");
                return new RandomAccessCacheFile(raf);
            } catch (FileNotFoundException ex) {
                if (i < paths.size() - 1) {
                    continue;
                } else {
                    throw ex;
                }
            }
        }
        // Only reached when there are no paths to try
        throw new FileNotFoundException("Cannot open file to read " + childName);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof LocalCacheLocation lcl) {
            return lcl.pathHolder.equals(this.pathHolder);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(pathHolder);
    }

    @Override
    public String toString() {
        return pathHolder.toString();
    }

    /**
     * Returns true when any failure occurred, not on success; the stream is parallel, so the flag
     * is an AtomicBoolean shared with CacheLevelMigrator.moveLocalBlock.
     */
    @Override
    public boolean migrateFiles(CacheManager cacheManager, int fromIndex, int toIndex, Predicate<String> filterDebouncer) {
        final AtomicBoolean failed = new AtomicBoolean(false);
        try (Stream<Path> stream = Files.walk(getFolder())) {
            stream
                    .parallel()
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        // Name count minus the first segment and the file name is the sub-path
                        // depth: x/3/7/h gives 4 - 2 = 2 and x/h gives 0, so only files at depth
                        // fromIndex are moved.
                        Path relativized = getFolder().relativize(p);
                        return relativized.getNameCount() - 2 == fromIndex;
                    })
                    .forEach(p -> {
                        try {
                            final String file = p.getFileName().toString();
                            CacheLevelMigrator.moveLocalBlock(fromIndex, toIndex, filterDebouncer, p, file, failed);
                        } catch (IOException ex) {
                            Loggers.systemLogger.error("Cache migration error", ex);
                            failed.set(true);
                        }
                    });
        } catch (IOException ex) {
            Loggers.systemLogger.error("Cache migration error", ex);
            failed.set(true);
        }
        return failed.get();
    }

    /**
     * Returns the Files.walk stream unconsumed; the caller must close it to release directory
     * handles.
     */
    @JsonIgnore
    public Stream<Path> listPaths() throws IOException {
        return Files.walk(getFolder());
    }
}
