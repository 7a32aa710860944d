package io.zalnetia.core.storageService.cache.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Iterators;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.BlockDataSource;
import io.zalnetia.CacheLevelMigrator;
import io.zalnetia.MigrationPlan;
import io.zalnetia.SmbFiles;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.report.Report;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.storageService.cache.CacheManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.CloseableIterator;
import jcifs.RuntimeCIFSException;
import jcifs.SmbResource;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * A {@link CacheDiskLocation} for smb
 */
public class SmbCacheDiskLocation extends CacheDiskLocation {
    public static final String SEPARATOR = "/";
    private final String hostname;
    private final String domain;
    private final String shareName;
    private final String userName;
    private final String password;
    /**
     * Folder inside the share that holds the cache, where empty means the share root. It must not
     * be null, because several path builders call isEmpty on it. setPath changes it without
     * affecting equals or hashCode.
     */
    private String path;

    @JsonCreator
    public SmbCacheDiskLocation(@JsonProperty("hostname") String hostname,
                            @JsonProperty("domain") String domain,
                            @JsonProperty("shareName") String shareName,
                            @JsonProperty("userName") String userName,
                            @JsonProperty("password") String password,
                            @JsonProperty("path") String path) {
        super(CacheType.SMB);
        this.hostname = hostname;
        this.domain = domain;
        this.shareName = shareName;
        // A missing user name becomes empty, and the password is forced to empty whenever the user
        // name is null or empty. For example, userName null with password "x" stores password "".
        this.userName = userName != null ? userName : "";
        this.password = userName == null || userName.isEmpty() ? "" : password != null ? password : "";
        this.path = path;
    }

    @JsonProperty("hostname")
    public String getHostname() {
        return this.hostname;
    }

    @JsonProperty("domain")
    public String getDomain() {
        return this.domain;
    }

    @JsonProperty("shareName")
    public String getShareName() {
        return this.shareName;
    }

    @JsonProperty("userName")
    public String getUserName() {
        return this.userName;
    }

    @JsonProperty("password")
    public String getPassword() {
        return this.password;
    }

    @JsonProperty("path")
    public String getPath() {
        return this.path;
    }

    @JsonProperty("path")
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String getPathString() {
        return "smb://" + this.hostname + "/" + this.shareName + (this.path.isEmpty() ? "" : "/" + this.path);
    }

    /**
     * Open a specific SMB file.
     */
    public SmbFile openSmbFile(String target, CIFSContext context) throws IOException, RuntimeCIFSException {
        try {
            String url = "smb://" + this.hostname + "/" + this.shareName + "/" + target;
            return new SmbFile(url, context);
        } catch (MalformedURLException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Performs a write/read test. A few random number generated files are created and read back to ensure that
     * everything is working as expected. A simple file compare is performed.
     */
    @Override
    public void verifyIo(CacheManager cacheManager, Report report) throws IOException {
        try {
            runWriteTest(cacheManager.getSmbContext(this), report);
        } catch (SmbException | RuntimeCIFSException e) {
            throw new IOException(e);
        }
    }

    /**
     * Creates a folder named SMB plus 16 random characters below path and writes ten files of
     * random size and content into it. It reads each file back and compares it byte for byte, then
     * checks that the folder lists exactly ten SMB-prefixed entries before deleting it. A content
     * mismatch deletes the folder and throws at once, while a wrong count throws after the
     * deletion. SMB errors become IOException.
     */
    @SuppressFBWarnings(
        value = "PREDICTABLE_RANDOM",
        justification = "Random content for an IO test; not a secret"
    )
    public void runWriteTest(CIFSContext context, Report report) throws IOException {
        try {
            String testFolder = "SMB" + CommonUtils.randomString(16);
            // An empty path puts the test folder at the share root, giving for example "SMBxxxx",
            // while path "a" gives "a/SMBxxxx".
            String testFolderPath = this.path.isEmpty() ? testFolder : this.path + "/" + testFolder;
            Random random = new Random();
            int maxFileSize = 10000;
            int numTestFiles = 10;
            // The trailing slash marks the URL as a directory, which jcifs expects for folder
            // operations such as mkdirs, delete and children.
            try (SmbFile folder = this.openSmbFile(withTrailingSlash(testFolderPath), context)) {
                Loggers.systemLogger.debug("Creating folder '{}'", testFolderPath);
                report.appendLine("Creating folder '%s'", testFolderPath);
                folder.mkdirs();
                for (int i = 0; i < numTestFiles; ++i) {
                    String testFile = "SMB" + CommonUtils.randomString(16);
                    String testFilePath = testFolderPath + "/" + testFile;
                    // nextInt(10000) gives a size from 0 to 9999 bytes, so an empty test file is
                    // possible, and the int cast of the length read back stays in range.
                    byte[] testData = new byte[random.nextInt(maxFileSize)];
                    random.nextBytes(testData);
                    try (SmbFile file = this.openSmbFile(testFilePath, context)) {
                        report.appendLine("Writing data into '%s'", testFilePath);
                        try (SmbRandomAccessFile randomAccess = new SmbRandomAccessFile(file, "rw")) {
                            randomAccess.write(testData);
                            // Opening with "rw" does not truncate an existing file, so the length
                            // is set to the written size to drop any stale tail. Without this, a
                            // 500-byte write over a 900-byte file would leave 900 bytes and fail
                            // the compare.
                            randomAccess.setLength(testData.length);
                        }
                        report.appendLine("Reading data from '%s'", testFilePath);
                        // The buffer is sized from the length the server reports after the write,
                        // so a file that is too short or too long fails the array comparison
                        // below.
                        byte[] readData = new byte[(int) file.length()];
                        try (SmbRandomAccessFile access = new SmbRandomAccessFile(file, "r")) {
                            access.read(readData);
                        }
                        if (!Arrays.equals(testData, readData)) {
                            Loggers.systemLogger.error("SMB testing: file content compare failed");
                            report.appendLine("Deleting folder '%s'", testFolderPath);
                            // jcifs deletes a directory together with its contents, so the partly
                            // written test folder does not stay behind.
                            folder.delete();
                            throw new IOException("File compare operation failed");
                        }
                    }
                }
                boolean success;
                // Only entries whose names start with SMB are counted, and all ten test files
                // carry that prefix, so any other count means some write did not produce a listed
                // file.
                try (CloseableIterator<?> files = folder.children((parent, name) -> name.startsWith("SMB"))) {
                    success = Iterators.size(files) == numTestFiles;
                }
                // The folder is removed before the result is checked, so a failed count still
                // cleans up the test files.
                folder.delete();
                Loggers.systemLogger.debug("SMB testing status: {}", success ? "OK" : "NOK");
                if (!success) {
                    throw new IOException("SMB test error");
                }
            }
        } catch (SmbException | RuntimeCIFSException e) {
            throw new IOException(e);
        }
    }

    /**
     * Creates the container folder.
     */
    @Override
    public void createDirectories(CacheManager cacheManager, String ext) throws IOException {
        try {
            CIFSContext context = cacheManager.getSmbContext(this);
            String target = getCachePath();
            // A null ext creates just the cache folder, while path "a" with ext "b" targets
            // "a/cache/b".
            if (ext != null) {
                target = target + "/" + ext;
            }
            try (SmbFile folder = this.openSmbFile(withTrailingSlash(target), context)) {
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            }
        } catch (SmbException | RuntimeCIFSException e) {
            throw new IOException(e);
        }
    }

    /**
     * Deletes the container folder.
     */
    @Override
    public void deleteFolder(CacheManager cacheManager) throws IOException {
        try {
            CIFSContext context = cacheManager.getSmbContext(this);
            try (SmbFile file = this.openSmbFile(withTrailingSlash(getCachePath()), context)) {
                // The context is dropped from the CacheManager only after the delete succeeds. If
                // delete throws, the context stays registered.
                file.delete();
                cacheManager.removeSmbContext(this);
            }
        } catch (SmbException | RuntimeCIFSException e) {
            throw new IOException("Cannot delete folder '" + this.path + "'", e);
        }
    }

    /**
     * Checks if the path is available.
     */
    @Override
    public boolean isAvailable(CacheManager cacheManager) {
        try {
            CIFSContext context = cacheManager.getSmbContext(this);
            try (SmbFile file = this.openSmbFile(withTrailingSlash(getCachePath()), context)) {
                // Any IO or CIFS failure, including one while getting the context, is reported as
                // unavailable instead of being thrown.
                return file.exists();
            }
        } catch (IOException | RuntimeCIFSException e) {
            return false;
        }
    }

    @Override
    public long computeSize(CacheManager cacheManager, Predicate<String> nameFilter) throws IOException {
        try {
            CIFSContext context = cacheManager.getSmbContext(this);
            try (SmbFile file = this.openSmbFile(withTrailingSlash(getCachePath()), context)) {
                return SmbFiles.sumFileSizes(file, nameFilter);
            }
        } catch (SmbException | RuntimeCIFSException e) {
            throw new IOException("Cannot read folder '" + getCachePath() + "'", e);
        }
    }

    /**
     * Gets the free space.
     */
    @Override
    protected long queryUsableSpace(CacheManager cacheManager) {
        try {
            CIFSContext context = cacheManager.getSmbContext(this);
            try (SmbFile file = this.openSmbFile(withTrailingSlash(getCachePath()), context)) {
                // Failures are logged and reported as 0 usable bytes, never thrown.
                return file.getDiskFreeSpace();
            }
        } catch (IOException | RuntimeCIFSException e) {
            Loggers.systemLogger.error("Could not retrieve cache usable space", e);
            return 0;
        }
    }

    /**
     * Relative folder of the cache inside the share, which block paths are built on. Path "" gives
     * "cache" and path "data/x" gives "data/x/cache".
     */
    private String getCachePath() {
        return this.path.isEmpty() ? "cache" : this.path + "/cache";
    }

    private String getCacheRoot() {
        // An empty path gives the relative "cache", the same path that getCachePath builds.
        return this.path.isEmpty() ? "cache" : this.path + "/cache";
    }

    @JsonIgnore
    public String getCacheUrl() {
        return this.getPathString() + "/cache";
    }

    /**
     * Appends one folder per integer, in list order. Bucket "b", list [3, 17] and path "" give
     * "cache/b/3/17", while an empty list gives "cache/b". The list length is the folder depth
     * that migrateDirectory later counts as the level.
     */
    private String buildPath(String bucketName, List<Integer> paths) {
        StringBuilder path = new StringBuilder(this.getCachePath() + "/" + bucketName);
        for (Integer p : paths) {
            path.append("/").append(p);
        }
        return path.toString();
    }

    private String buildFilePath(String bucketName, String name, List<Integer> paths) {
        return this.buildPath(bucketName, paths) + "/" + name;
    }

    private String joinPath(String path, String name) {
        return path + "/" + name;
    }

    /**
     * Leaves an existing trailing slash alone, so applying it to an already slashed path adds no
     * second slash.
     */
    private String withTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Removes a file.
     */
    @Override
    public void deleteFile(CacheManager cacheManager, String bucketName, String name, BlockDataSource ds) throws IOException {
        // The lock is the interned string "cacheMig" plus the name, so every call for the same
        // name in this JVM locks one shared object, and the prefix keeps it apart from the plain
        // interned name. Without sync the same lookup runs unlocked.
        MigrationPlan plan = ds.getPlan();
        if (plan.requiresSync()) {
            synchronized (("cacheMig" + name).intern()) {
                this.deleteFromPaths(cacheManager, bucketName, name, plan.getPaths());
            }
        } else {
            this.deleteFromPaths(cacheManager, bucketName, name, plan.getPaths());
        }
    }

    /**
     * Tries the candidate paths in order and stops after the first successful delete. An empty
     * list deletes nothing and returns normally.
     */
    private void deleteFromPaths(CacheManager cacheManager, String bucketName, String name, List<List<Integer>> paths) throws IOException {
        for (int i = 0; i < paths.size(); ++i) {
            String filePath = this.buildFilePath(bucketName, name, paths.get(i));
            try (SmbFile file = this.openSmbFile(filePath, cacheManager.getSmbContext(this))) {
                file.delete();
                return;
            } catch (SmbException e) {
                // SmbException code (NT_STATUS_NOT_FOUND = 0xC0000225, NT_STATUS_OBJECT_NAME_NOT_FOUND = 0xC0000034, NT_STATUS_OBJECT_PATH_NOT_FOUND = 0xC000003A)
                if (e.getNtStatus() == -1073741275 || e.getNtStatus() == -1073741772 || e.getNtStatus() == -1073741766) {
                    // A not-found status moves on to the next path. NoSuchFileException is thrown
                    // only when the last path is also missing, and it names that last path.
                    if (i < paths.size() - 1) continue;
                    throw new NoSuchFileException(filePath);
                }
                // Any other SMB status fails at once, without trying the remaining paths.
                Loggers.systemLogger.error("Cannot delete {}", filePath, e);
                throw new IOException("Cannot delete file '" + filePath + "'", e);
            } catch (RuntimeCIFSException e) {
                // Runtime CIFS errors are skipped for every path but the last, where they are
                // logged and wrapped.
                if (i < paths.size() - 1) continue;
                Loggers.systemLogger.error("Cannot delete {}", filePath, e);
                throw new IOException("Cannot delete file '" + filePath + "'", e);
            }
        }
    }

    @Override
    public boolean fileExists(CacheManager cacheManager, String bucketName, String name, BlockDataSource ds) {
        MigrationPlan plan = ds.getPlan();
        if (plan.requiresSync()) {
            synchronized (("cacheMig" + name).intern()) {
                return this.existsInPaths(cacheManager, bucketName, name, plan.getPaths());
            }
        }
        return this.existsInPaths(cacheManager, bucketName, name, plan.getPaths());
    }

    /**
     * Returns true at the first path where the file exists, and false when none does or the list
     * is empty. An error on any path is logged and gives false right away, without checking later
     * paths.
     */
    private boolean existsInPaths(CacheManager cacheManager, String bucketName, String name, List<List<Integer>> paths) {
        for (List<Integer> p : paths) {
            try (SmbFile file = this.openSmbFile(this.buildFilePath(bucketName, name, p), cacheManager.getSmbContext(this))) {
                if (!file.exists()) continue;
                return true;
            } catch (IOException | RuntimeCIFSException e) {
                Loggers.systemLogger.error("SMB file exist error", e);
                return false;
            }
        }
        return false;
    }

    @Override
    public CacheLocation openForWrite(CacheManager cacheManager, String bucketName, String name, BlockDataSource ds) throws IOException {
        MigrationPlan plan = ds.getPlan();
        if (plan.requiresSync()) {
            synchronized (("cacheMig" + name).intern()) {
                return this.openFirstExisting(cacheManager, bucketName, name, plan.getPaths());
            }
        }
        // Without sync the write always goes to the last path of the plan, even if the block
        // exists under an earlier one.
        return this.openOrCreateForWrite(cacheManager, bucketName, name, plan.getPaths().getLast());
    }

    /**
     * Checks each path on its own, opens the first one under which the file already exists, and
     * falls back to the last path. With paths [[1], [1, 2]] and the file present only under [1],
     * the write goes to cache/<bucket>/1/<name>.
     */
    private CacheLocation openFirstExisting(CacheManager cacheManager, String bucketName, String name,
                                            List<List<Integer>> paths) throws IOException {
        for (List<Integer> p : paths) {
            if (this.existsInPaths(cacheManager, bucketName, name, List.of(p))) {
                return this.openOrCreateForWrite(cacheManager, bucketName, name, p);
            }
        }
        return this.openOrCreateForWrite(cacheManager, bucketName, name, paths.getLast());
    }

    private CacheLocation openOrCreateForWrite(CacheManager cacheManager, String bucketName, String name,
                                               List<Integer> paths) throws IOException {
        String folderPath = this.buildPath(bucketName, paths);
        String filePath = this.joinPath(folderPath, name);
        CIFSContext context = cacheManager.getSmbContext(this);
        // The first attempt opens the file directly. If building the location fails with an SMB
        // error, the folder is created when missing and the open is tried once more. A second
        // failure is logged and thrown as IOException.
        try (SmbFile file = this.openSmbFile(filePath, context)) {
            return new SmbCacheLocation(file, "rw");
        } catch (SmbException | RuntimeCIFSException e) {
            try {
                try (SmbFile folder = this.openSmbFile(this.withTrailingSlash(folderPath), context)) {
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                }
                try (SmbFile file = this.openSmbFile(filePath, context)) {
                    return new SmbCacheLocation(file, "rw");
                }
            } catch (SmbException | RuntimeCIFSException e2) {
                Loggers.systemLogger.error("Could not open {} to write", filePath, e2);
                throw new IOException("Cannot open file to write '" + filePath + "'", e2);
            }
        }
    }

    @Override
    public CacheLocation openForRead(CacheManager cacheManager, String bucketName, String name, BlockDataSource ds) throws IOException {
        MigrationPlan plan = ds.getPlan();
        if (plan.requiresSync()) {
            synchronized (("cacheMig" + name).intern()) {
                return this.openForReadInPaths(cacheManager, bucketName, name, plan.getPaths());
            }
        }
        return this.openForReadInPaths(cacheManager, bucketName, name, plan.getPaths());
    }

    private CacheLocation openForReadInPaths(CacheManager cacheManager, String bucketName, String name,
                                             List<List<Integer>> paths) throws IOException {
        // Returns a read-only location for the first path where the file exists. An error on any
        // path but the last is logged and skipped, while on the last it is thrown wrapped. If no
        // path holds the file, or the list is empty, FileNotFoundException names only the block.
        int maxIdx = paths.size();
        for (int i = 0; i < maxIdx; ++i) {
            String filePath = this.buildFilePath(bucketName, name, paths.get(i));
            try (SmbFile file = this.openSmbFile(filePath, cacheManager.getSmbContext(this))) {
                if (!file.exists()) continue;
                return new SmbCacheLocation(file, "r");
            } catch (SmbException | RuntimeCIFSException e) {
                Loggers.systemLogger.error("Could not open {} to read", filePath, e);
                if (i < paths.size() - 1) continue;
                throw new IOException("Cannot open file to read '" + filePath + "'", e);
            }
        }
        throw new FileNotFoundException("Cannot open file to read " + name);
    }

    /**
     * Opens a connection to the share. This method will throw an exception if it failed.
     *
     * @throws IOException          if the connection could not be opened.
     * @throws RuntimeCIFSException if the connection could not be opened.
     */
    public void connect(CIFSContext cifsContext) throws IOException, RuntimeCIFSException {
        // An empty target addresses the share root, so this only establishes a session to the
        // share, and the SmbFile is closed right after.
        try (SmbFile share = this.openSmbFile("", cifsContext)) {
            share.connect();
        }
    }

    @Override
    public boolean equals(Object object) {
        // Identity is host and share only. Locations that differ in domain, user, password or path
        // are equal and hash alike, matching hashCode.
        if (object instanceof SmbCacheDiskLocation other) {
            return Objects.equals(this.hostname, other.hostname) && Objects.equals(this.shareName, other.shareName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.hostname, this.shareName);
    }

    @Override
    public String toString() {
        return this.getPathString();
    }

    /**
     * Walks the tree in order to perform the files migration.
     */
    @Override
    public boolean migrateFiles(CacheManager cacheManager, int from, int to, Predicate<String> namePredicate) {
        // Returns true when an error occurred, not on success. The walk starts at the cache folder
        // with level -1. A failure to get the context, open the root or list or inspect any entry
        // during the walk aborts it and sets the flag. Per-file move errors only set the flag, and
        // the walk goes on.
        AtomicBoolean error = new AtomicBoolean(false);
        try {
            CIFSContext context = cacheManager.getSmbContext(this);
            try (SmbFile target = this.openSmbFile(withTrailingSlash(getCachePath()), context)) {
                migrateDirectory(context, target, error, from, to, -1, namePredicate);
            }
        } catch (IOException | RuntimeCIFSException e) {
            error.set(true);
        }
        return error.get();
    }

    /**
     * Recursively walks the tree in order to perform the files migration.
     */
    private void migrateDirectory(CIFSContext context, SmbFile directory, AtomicBoolean error, int source, int destination,
                                  int level, Predicate<String> namePredicate) throws CIFSException {
        // The level counts integer folders between the bucket and the file: bucket folders sit at
        // -1, their children at 0, and so on. Directories are entered while the level is below
        // source, and only files at exactly the source level are moved. With source 1,
        // cache/b/3/name is moved, while cache/b/name is skipped and cache/b/3/17 is never
        // entered.
        try (CloseableIterator<?> iter = directory.children()) {
            while (iter.hasNext()) {
                Object file = iter.next();
                if (!(file instanceof SmbFile smbFile)) {
                    continue;
                }
                if (level < source && smbFile.isDirectory()) {
                    this.migrateDirectory(context, smbFile, error, source, destination, level + 1, namePredicate);
                    continue;
                }
                if (level != source || !smbFile.isFile()) continue;
                // A failed move is logged and flagged, and the loop continues with the next entry.
                try {
                    // openSmbFile resolves paths against the share, so the target is cut after it.
                    CacheLevelMigrator.moveSmbBlock(this, context, smbFile.getName(), smbFile, "smb://" + hostname + "/" + shareName + "/",
                            source, destination, namePredicate, error);
                } catch (IOException | RuntimeCIFSException e) {
                    Loggers.systemLogger.error("Cache migration error", e);
                    error.set(true);
                }
            }
        }
    }

    /**
     * Lists the children of the given directory, or of the cache root when it is null.
     */
    @JsonIgnore
    public CloseableIterator<SmbResource> listChildren(CacheManager cacheManager, SmbFile dir) throws IOException {
        // The context is fetched even when dir is given, and a given dir is listed as it is. A
        // null dir lists the cache folder from getCacheRoot. The caller closes the returned
        // iterator.
        CIFSContext context = cacheManager.getSmbContext(this);
        if (dir == null) {
            try (SmbFile root = this.openSmbFile(this.withTrailingSlash(getCacheRoot()), context)) {
                return root.children();
            }
        }
        return dir.children();
    }
}
