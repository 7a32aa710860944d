package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.client.model.VolumePendingGrantee;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.model.CreateJobS3SourceRequest;
import io.zalnetia.common.model.CreateJobSmbSourceRequest;
import io.zalnetia.common.model.JobDetail;
import io.zalnetia.common.model.location.FeJobSourceConnectionState;
import io.zalnetia.common.model.SyncJob;
import io.zalnetia.core.fileSyncTool.JobReportFilter;
import io.zalnetia.core.fileSyncTool.JobState;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobPhase;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.JobProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.ReconciliationProgress;
import io.zalnetia.core.rocksdb.repository.fileSync.progress.RegularProgress;

import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import jcifs.smb.SmbFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Sync jobs created and started through the session's job handler, as the jobs API does,
 * copy a local folder, an SMB share folder and an S3 prefix into a mounted volume, and their
 * reports count what was copied. The volume is the platform stand-in's demo volume, its nodes on
 * the local S3-compatible store.
 */
class FileSyncJobRunTest {

    @TempDir
    static Path home;
    static ZalnetiaSettings previous;
    static ZalnetiaSession session;
    static FileSystemCore core;
    static String smbSourceId;
    static SessionInfo info;

    @BeforeAll
    static void mountVolume() throws Exception {
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        previous = ZalnetiaApp.defaultSettings;
        var settings = new ZalnetiaSettings(false);
        ZalnetiaApp.defaultSettings = settings;
        session = new ZalnetiaSession(new SessionManager(settings.getGlobalProxy()), settings);
        var mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String endpoint = System.getenv().getOrDefault("ZALNETIA_TEST_S3_ENDPOINT", "http://127.0.0.1:18081");
        var data = Files.readString(Path.of("stubs/platform/platform-data.json")).replace("http://127.0.0.1:18081", endpoint);
        info = mapper.treeToValue(mapper.readTree(data).get("accounts").get(0), SessionInfo.class);
        info.setRequestedAtNanos(System.nanoTime());
        var grantee = new VolumePendingGrantee();
        // A fresh account: when an earlier test fixed the profile folder outside home, the session
        // folder is still new.
        String email = "sync-" + System.nanoTime() + "@example.test";
        grantee.setUserEmail(email);
        info.getVolumes().get(0).setPendingGrantees(List.of(grantee));
        settings.initSession(email, KeyPairGenerator.getInstance("RSA").generateKeyPair(), info.getVolumes());
        settings.setMountPoint(home.resolve("mount"));
        session.getStorageController().startDataPlane(settings);
        core = session.getStorageController().getVolume();
        Path cacheDir = Files.createDirectories(home.resolve("cache"));
        core.createCacheEntry(core.createLocationFromPath(cacheDir, settings.getMountPoint(), Set.of(), true), -1L,
                Files.getFileStore(cacheDir).getUsableSpace());
        core.mount(info, null, false, false);
    }

    @AfterAll
    static void stop() throws Exception {
        session.shutdown();
        ZalnetiaApp.defaultSettings = previous;
        for (Path dir : List.of(AppDirs.getSessionLocalDir(), AppDirs.getSessionRoamingDir())) {
            if (Files.exists(dir)) {
                try (var paths = Files.walk(dir)) {
                    paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    /** Creates and starts a job as the jobs API does, and waits for its report. */
    static RegularProgress run(String name, JsonObject source, String destination) throws Exception {
        core.createDirectory(destination, 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        var created = FileSyncJobHandler.createJob(session, new SyncJob(new JsonObject()
                .put("name", name).put("source", source).put("destination", destination)));
        return start(session.getSyncJob(created.getId()), null);
    }

    /** Starts the job and waits for a report newer than the last one. */
    static RegularProgress start(JobConfig job, JobReport last) throws Exception {
        FileSyncJobHandler.startJob(session, job);
        JobReport report = last;
        for (int i = 0; i < 600 && (report == null || report.getProgress().getEndTime() == null
                || last != null && report.getReportName().equals(last.getReportName())); i++) {
            Thread.sleep(100);
            report = session.getSyncJobStatus(job);
        }
        return (RegularProgress) report.getProgress();
    }

    static String successLog(RegularProgress run) throws Exception {
        assertNull(run.getLogMessage(JobProgress.LogType.ERROR));
        try (var zip = new ZipFile(run.getLogMessage(JobProgress.LogType.SUCCESS))) {
            return new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void localFolderIsCopiedIntoTheVolume() throws Exception {
        Path source = Files.createDirectories(home.resolve("source"));
        Files.writeString(source.resolve("a.txt"), "alpha");
        Files.writeString(Files.createDirectories(source.resolve("sub")).resolve("b.txt"), "bravo!");
        var run = run("docs", new JsonObject().put("type", "local").put("sourceId", ZalnetiaApp.defaultSettings.getLocalSourceId())
                .put("path", source.toString()), "/Documents/local");
        assertEquals(JobPhase.FINISHED_WITH_SUCCESS, run.getPhase());
        assertEquals(List.of(2L, 2L, 11L, 11L), List.of(run.getTotalFiles(), run.getCopiedFiles(), run.getTotalBytes(), run.getCopiedBytes()));
        assertEquals(List.of(2L, 2L), List.of(run.getFoldersToCreate(), run.getCreatedFolders()));
        assertEquals(5, core.findNode("/Documents/local/source/a.txt", RequestOrigin.DS).getSize());
        assertEquals(6, core.findNode("/Documents/local/source/sub/b.txt", RequestOrigin.DS).getSize());
        assertTrue(successLog(run).contains("b.txt"));

        // a second run finds everything up to date, and the job's status is that newest run
        var job = session.getSyncJob("docs");
        var rerun = start(job, session.getSyncJobStatus(job));
        assertEquals(JobPhase.FINISHED_WITH_SUCCESS, rerun.getPhase());
        assertEquals(List.of(0L, 0L, 0L), List.of(rerun.getTotalFiles(), rerun.getFoldersToCreate(), rerun.getCopiedBytes()));
    }

    /** A job renamed by an edit is kept once, under its new name, and runs on from where it was. */
    @Test
    void renamedJobLeavesNoJobUnderItsOldName() throws Exception {
        Path source = Files.createDirectories(home.resolve("renamed"));
        Files.writeString(source.resolve("a.txt"), "alpha");
        var local = new JsonObject().put("type", "local").put("sourceId", ZalnetiaApp.defaultSettings.getLocalSourceId()).put("path", source.toString());
        assertEquals(1L, run("named", local, "/Documents/renamed").getCopiedFiles());
        FileSyncJobHandler.updateJob(session, "named", new SyncJob(new JsonObject().put("name", "renamed").put("source", local).put("destination", "/Documents/renamed")));
        assertEquals(List.of("renamed"), session.listSyncJobs().stream().map(JobConfig::getJobName).filter(n -> n.endsWith("named")).toList());
        Files.writeString(source.resolve("b.txt"), "bravo!");
        var rerun = start(session.getSyncJob("renamed"), null);
        assertEquals(List.of(1L, 6L), List.of(rerun.getCopiedFiles(), rerun.getCopiedBytes()));
    }

    /** A job that concludes on the cloud finishes once its files' blocks are uploaded. */
    @Test
    void concludeOnCloudJobFinishesOnceUploaded() throws Exception {
        Path source = Files.createDirectories(home.resolve("cloud"));
        // more than one 16 MiB flush: the blocks written after the first are named by a new version's own inode
        byte[] data = new byte[(16 << 20) + 7];
        new java.util.Random(7).nextBytes(data);
        Files.write(source.resolve("c.bin"), data);
        core.createDirectory("/Documents/cloud", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        var created = FileSyncJobHandler.createJob(session, new SyncJob(new JsonObject().put("name", "cloud").put("destination", "/Documents/cloud")
                .put("isConcludeOnCloud", true).put("source", new JsonObject().put("type", "local")
                        .put("sourceId", ZalnetiaApp.defaultSettings.getLocalSourceId()).put("path", source.toString()))));
        var run = start(session.getSyncJob(created.getId()), null);
        assertEquals(JobPhase.FINISHED_WITH_SUCCESS, run.getPhase());
        assertEquals(List.of(1L, (long) data.length), List.of(run.getCopiedFiles(), run.getCopiedBytes()));
        assertTrue(core.findNode("/Documents/cloud/cloud/c.bin", RequestOrigin.DS).getCurrentVersion().getBlocks().values().stream().allMatch(b -> b.isUploaded()));
    }

    /** Versioning off, an SMB read past a 16 MiB flush commits a partial block twice; its refused earlier version fails no file. */
    @Test
    void concludeOnCloudSmbJobWithVersioningOffCopiesAFileOver16MiB() throws Exception {
        String host = System.getenv("ZALNETIA_TEST_SMB_HOST");
        Assumptions.assumeTrue(host != null, "ZALNETIA_TEST_SMB_HOST is not set");
        String folder = "whole-" + System.nanoTime();
        smbWrite(host, folder + "/", null);
        smbWrite(host, folder + "/b20.bin", "z".repeat(20_000_000));
        core.createDirectory("/Documents/whole", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        var conf = core.getVolume(core.getNode("/Documents/whole", RequestOrigin.FE)).getVersioningConf();
        int maxVersions = conf.getMaxVersions();
        conf.setMaxVersions(1);
        try {
            var created = FileSyncJobHandler.createJob(session, new SyncJob(new JsonObject().put("name", "whole").put("destination", "/Documents/whole")
                    .put("isConcludeOnCloud", true).put("source", new JsonObject().put("type", "smb").put("sourceId", smbSource(host)).put("path", folder))));
            var job = session.getSyncJob(created.getId());
            // uploads paused until both versions of the partial block are queued (the last flush follows the last count)
            core.getFileEventNotifier().startRecording();
            try {
                FileSyncJobHandler.startJob(session, job);
                assertTrue(waitFor(() -> session.getSyncJobState(job).getProgress() != null
                        && ((RegularProgress) session.getSyncJobState(job).getProgress().getProgress()).getCopiedBytes() == 20_000_000, 600));
                Thread.sleep(1000);
            } finally {
                core.getFileEventNotifier().stopRecording();
            }
            assertTrue(waitFor(() -> session.getSyncJobStatus(job) != null && session.getSyncJobStatus(job).getProgress().getEndTime() != null, 600));
            var run = (RegularProgress) session.getSyncJobStatus(job).getProgress();
            assertEquals(List.of(JobPhase.FINISHED_WITH_SUCCESS, 1L), List.of(run.getPhase(), run.getCopiedFiles()));
        } finally {
            conf.setMaxVersions(maxVersions);
        }
    }

    @Test
    void smbShareFolderIsCopiedIntoTheVolume() throws Exception {
        String host = System.getenv("ZALNETIA_TEST_SMB_HOST");
        Assumptions.assumeTrue(host != null, "ZALNETIA_TEST_SMB_HOST is not set");
        String folder = "sync-" + System.nanoTime();
        smbWrite(host, folder + "/", null);
        smbWrite(host, folder + "/c.txt", "charlie");
        var run = run("smb", new JsonObject().put("type", "smb").put("sourceId", smbSource(host)).put("path", folder), "/Documents/smb");
        assertEquals(JobPhase.FINISHED_WITH_SUCCESS, run.getPhase());
        assertEquals(List.of(1L, 1L, 7L), List.of(run.getTotalFiles(), run.getCopiedFiles(), run.getCopiedBytes()));
        assertEquals(7, core.findNode("/Documents/smb/" + folder + "/c.txt", RequestOrigin.DS).getSize());
        assertTrue(successLog(run).contains("c.txt"));
    }

    @Test
    void s3PrefixIsCopiedIntoTheVolume() throws Exception {
        String endpoint = System.getenv("ZALNETIA_TEST_S3_ENDPOINT");
        Assumptions.assumeTrue(endpoint != null, "ZALNETIA_TEST_S3_ENDPOINT is not set");
        String bucket = "sync-" + System.nanoTime();
        try (var s3 = S3Client.builder().endpointOverride(URI.create(endpoint)).region(Region.US_EAST_1).forcePathStyle(true)
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("local-identity", "local-credential"))).build()) {
            s3.createBucket(b -> b.bucket(bucket));
            s3.putObject(b -> b.bucket(bucket).key("d/e.txt"), RequestBody.fromString("delta"));
            s3.putObject(b -> b.bucket(bucket).key("other.txt"), RequestBody.fromString("not copied"));
        }
        var source = FileSyncJobHandler.createS3Source(session, new CreateJobS3SourceRequest("bucket", "", endpoint, bucket,
                "local-identity", "local-credential", "us-east-1", true, null, null, null));
        // a new source is probed at once (no restart needed); no proxy flag means no global proxy
        assertEquals(FeJobSourceConnectionState.CONNECTED, source.getConnectionState());
        var run = run("s3", new JsonObject().put("type", "s3").put("sourceId", source.getId()).put("path", "d"), "/Documents/s3");
        assertEquals(JobPhase.FINISHED_WITH_SUCCESS, run.getPhase());
        assertEquals(List.of(1L, 1L, 5L), List.of(run.getTotalFiles(), run.getCopiedFiles(), run.getCopiedBytes()));
        assertEquals(5, core.findNode("/Documents/s3/d/e.txt", RequestOrigin.DS).getSize());
        assertTrue(successLog(run).contains("e.txt"));
        // removing the source removes its job, which otherwise breaks the job list until a restart
        FileSyncJobHandler.deleteSource(session, session.findSyncSource(source.getId()).orElseThrow());
        assertTrue(session.listSyncJobs().stream().noneMatch(job -> job.getJobName().equals("s3")));
    }

    @Test
    void stoppedRunIsReportedCancelled() throws Exception {
        Path source = Files.createDirectories(home.resolve("big"));
        try (var file = new RandomAccessFile(source.resolve("big.bin").toFile(), "rw")) {
            file.setLength(1L << 30);
        }
        core.createDirectory("/Documents/big", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        var created = FileSyncJobHandler.createJob(session, new SyncJob(new JsonObject().put("name", "big").put("destination", "/Documents/big")
                .put("source", new JsonObject().put("type", "local").put("sourceId", ZalnetiaApp.defaultSettings.getLocalSourceId()).put("path", source.toString()))));
        var job = session.getSyncJob(created.getId());
        FileSyncJobHandler.startJob(session, job);
        // stopped while the file is being copied
        assertTrue(waitFor(() -> {
            var live = session.getSyncJobState(job).getProgress();
            return live != null && ((RegularProgress) live.getProgress()).getCopiedBytes() > 0;
        }, 300));
        FileSyncJobHandler.stopJob(session, job);
        assertTrue(waitFor(() -> session.getSyncJobStatus(job) != null && session.getSyncJobStatus(job).getProgress().getEndTime() != null, 300));
        var run = (RegularProgress) session.getSyncJobStatus(job).getProgress();
        assertEquals(JobPhase.CANCELLED_BY_USER, run.getPhase());
        assertEquals(0, run.getCopiedFiles());
        assertEquals(JobState.STOPPED_REGULAR, session.getSyncJobState(job).getState());
    }

    /** An active sync created before a restart runs again after it, without a manual run. */
    @Test
    void activeSyncResumesAfterRestart() throws Exception {
        String host = System.getenv("ZALNETIA_TEST_SMB_HOST");
        Assumptions.assumeTrue(host != null, "ZALNETIA_TEST_SMB_HOST is not set");
        String folder = "resumed-" + System.nanoTime();
        smbWrite(host, folder + "/", null);
        smbWrite(host, folder + "/before.txt", "before");
        core.createDirectory("/Documents/resumed", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        var created = FileSyncJobHandler.createJob(session, new SyncJob(new JsonObject().put("name", "resumed").put("destination", "/Documents/resumed")
                .put("source", new JsonObject().put("type", "smb").put("sourceId", smbSource(host)).put("path", folder))
                .put("scheduling", new JsonObject().put("type", "activeSync").put("isEnabled", true).put("isReconcileOnStartup", false))));
        String target = "/Documents/resumed/" + folder;
        var job = session.getSyncJob(created.getId());
        assertTrue(waitFor(() -> session.getSyncJobState(job).getState() == JobState.RUNNING_ACTIVE_SYNC, 300), "first copy");
        assertTrue(exists(target + "/before.txt"));
        // a restart as the service does it: a new core, then the session's first mount (no FUSE or S3 interface here)
        var settings = ZalnetiaApp.defaultSettings;
        settings.setFileSystemInterfaceEnabled(false);
        settings.setS3InterfaceEnabled(false);
        session.getStorageController().stopDataPlane();
        session.getStorageController().startDataPlane(settings);
        core = session.getStorageController().getVolume();
        // the test volume's namespace does not survive the restart here (its metadata upload finds no volume key), so the
        // destination is made again before the session's first mount, where the job resumes
        core.mount(info, null, false, false);
        core.createDirectory("/Documents/resumed", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        core.mount(info, null, true, false);
        assertTrue(waitFor(() -> session.getSyncJobState(job).getState() == JobState.RUNNING_ACTIVE_SYNC, 300), "resumed");
        // its watch opens after that: a change made before is not seen, so it is written again until the watch sees it
        boolean watched = false;
        for (int i = 0; i < 10 && !watched; i++) {
            smbWrite(host, folder + "/after.txt", "after " + i);
            watched = waitFor(() -> exists(target + "/after.txt"), 30);
        }
        assertTrue(watched, "resumed after restart");
    }

    /** An active sync whose first copy is set for later and whose reconciliation recurs is shown as the CLI shows it. */
    @Test
    void activeSyncWithALaterFirstCopyIsShown() throws Exception {
        String host = System.getenv("ZALNETIA_TEST_SMB_HOST");
        Assumptions.assumeTrue(host != null, "ZALNETIA_TEST_SMB_HOST is not set");
        String folder = "later-" + System.nanoTime();
        smbWrite(host, folder + "/", null);
        core.createDirectory("/Documents/later", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        var created = FileSyncJobHandler.createJob(session, new SyncJob(new JsonObject().put("name", "later").put("destination", "/Documents/later")
                .put("source", new JsonObject().put("type", "smb").put("sourceId", smbSource(host)).put("path", folder))
                .put("scheduling", new JsonObject().put("type", "activeSync").put("isEnabled", true).put("isReconcileOnStartup", false)
                        .put("firstCopySchedule", new JsonObject().put("type", "oneTime").put("isEnabled", true).put("runAt", "2030-01-01T10:00:00Z"))
                        .put("reconciliationSchedule", new JsonObject().put("type", "recurrent").put("isEnabled", true)
                                .put("weekDays", new JsonArray().add("monday")).put("runHours", 3).put("runMinutes", 0)))));
        String shown = new JobDetail(created.toJson()).toString();
        assertTrue(shown.contains("Initial copy will run at") && shown.contains("Reconcile on"), shown);
    }

    /** The share as a job source, added once as the jobs API adds it: one source per share. */
    static synchronized String smbSource(String host) throws Exception {
        if (smbSourceId == null)
            smbSourceId = FileSyncJobHandler.createSmbSource(session,
                    new CreateJobSmbSourceRequest("share", "", host, "", "zshare", "zsmbtest", "smb-secret-1")).getId();
        return smbSourceId;
    }

    static void smbWrite(String host, String path, String text) throws Exception {
        var share = SmbShare.open("zsmbtest", "smb-secret-1", host, "", "zshare");
        try (var file = new SmbFile(share.getFile(), path)) {
            if (text == null) {
                file.mkdirs();
            } else {
                try (var out = file.getOutputStream()) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            share.close();
        }
    }

    static boolean waitFor(BooleanSupplier condition, int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    static boolean exists(String path) {
        try {
            return core.findNode(path, RequestOrigin.DS) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An active sync copies the share folder, then each change the share reports; a folder
     * moved in is walked by the internal reconciliation; a reconciliation started by the user
     * copies what the volume lost and reports it.
     */
    @Test
    void activeSyncFollowsTheShareAndReconciles() throws Exception {
        String host = System.getenv("ZALNETIA_TEST_SMB_HOST");
        Assumptions.assumeTrue(host != null, "ZALNETIA_TEST_SMB_HOST is not set");
        String folder = "active-" + System.nanoTime();
        smbWrite(host, folder + "/", null);
        smbWrite(host, folder + "/first.txt", "one");
        smbWrite(host, folder + "-outside/moved/", null);
        smbWrite(host, folder + "-outside/moved/inner.txt", "inner");
        core.createDirectory("/Documents/active", 040755L, System.currentTimeMillis(), RequestOrigin.FE);
        var created = FileSyncJobHandler.createJob(session, new SyncJob(new JsonObject().put("name", "active")
                .put("source", new JsonObject().put("type", "smb").put("sourceId", smbSource(host)).put("path", folder))
                .put("destination", "/Documents/active")
                .put("scheduling", new JsonObject().put("type", "activeSync").put("isEnabled", true).put("isReconcileOnStartup", false))));
        var job = session.getSyncJob(created.getId());
        String target = "/Documents/active/" + folder;
        assertTrue(waitFor(() -> exists(target + "/first.txt"), 300), "first copy");
        // the watch opens after the first copy: the change is written again until the watch sees it
        boolean watched = false;
        for (int i = 0; i < 10 && !watched; i++) {
            smbWrite(host, folder + "/second.txt", "two " + i);
            watched = waitFor(() -> exists(target + "/second.txt"), 30);
        }
        assertTrue(watched, "watched change");
        var share = SmbShare.open("zsmbtest", "smb-secret-1", host, "", "zshare");
        try (var moved = new SmbFile(share.getFile(), folder + "-outside/moved/"); var into = new SmbFile(share.getFile(), folder + "/moved/")) {
            moved.renameTo(into);
        } finally {
            share.close();
        }
        // the internal reconciliation runs 6 s after the event, or 31 s once a watch session ended
        assertTrue(waitFor(() -> exists(target + "/moved/inner.txt"), 600), "moved folder walked");

        core.deleteNode(target + "/first.txt", RequestOrigin.FE);
        FileSyncJobHandler.startReconciliation(session, job);
        assertTrue(waitFor(() -> session.getSyncJobState(job).getState() == JobState.RUNNING_ACTIVE_SYNC, 300), "reconciled");
        assertTrue(exists(target + "/first.txt"));
        var reports = session.listSyncJobsByFilter(JobReportFilter.builder().jobName("active")
                .jobRunTypes(Set.of(JobProgress.Type.ACTIVE_RECONCILIATION)).build());
        var reconciliation = (ReconciliationProgress) reports.get(0).getProgress();
        assertEquals(JobPhase.FINISHED_WITH_SUCCESS, reconciliation.getPhase());
        assertEquals(List.of(1L, 3L), List.of(reconciliation.getCopiedFiles(), reconciliation.getCopiedBytes()));

        FileSyncJobHandler.stopJob(session, job);
        assertEquals(JobState.STOPPED_ACTIVE, session.getSyncJobState(job).getState());
    }
}
