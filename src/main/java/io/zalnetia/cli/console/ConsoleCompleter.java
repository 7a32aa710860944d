/*
 * Turns a CompletionType and the text typed so far into jline completion candidates. candidatesFor
 * fetches the possible values in one of several ways: names listed from the server through CliApi
 * with the shared client; object names under a parent path with a name prefix, for OBJECT and
 * TRASH; children of a local directory; or the current date and time. addCandidates then drops
 * blocked values and marks which candidates end completion. Subclasses implement jline's complete
 * method and choose the type and text they pass in.
 */
package io.zalnetia.cli.console;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.node.CompletionType;
import io.zalnetia.common.model.ExpiringIdentity;
import io.zalnetia.common.model.JobStatus;
import io.zalnetia.common.model.cache.FeCache;
import io.zalnetia.common.model.location.FeJobSourceBase;
import io.zalnetia.common.model.privateNode.FePrivateNode;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.model.userActions.progress.UserActionProgress;
import io.zalnetia.common.model.volume.Volume;
import io.zalnetia.common.util.LocalTimeUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jline.reader.Candidate;
import org.jline.reader.Completer;

@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN",
        justification = "Tab completion over the path the local CLI user is typing; the CLI runs as that user, so it only lists what the user can already list")
public abstract class ConsoleCompleter implements Completer {
    protected final CLIClient client;

    public ConsoleCompleter(CLIClient client) {
        this.client = client;
    }

    private static String toSlashPath(File file) {
        // Server paths use '/', so on Windows a parent that File reports as \docs becomes /docs.
        return file.toString().replace('\\', '/');
    }

    private static String fileName(String path) {
        // A trailing slash, other than a lone "/", means no name has been typed yet inside a
        // directory, so the result is null. Otherwise it is the last segment: "/docs/rep" gives
        // "rep", and "/" gives an empty name.
        if (path.length() > 1 && path.endsWith("/")) {
            return null;
        } else {
            return new File(path).getName();
        }
    }

    private static String parentPath(String path) {
        // Mirrors fileName: "/docs/" gives "/docs", "/docs/rep" gives "/docs", and "rep" or "/",
        // which have no parent, give "/".
        if (path.length() > 1 && path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        } else {
            File parentFile = new File(path).getParentFile();

            if (parentFile == null) {
                return "/";
            } else {
                return toSlashPath(parentFile);
            }
        }
    }

    private static String parentDirOrSeparator(String path) {
        // Uses the platform separator because the result is listed on the local disk. "/home/u/do"
        // lists "/home/u", while "/home/u/" lists itself.
        if (path.endsWith(File.separator)) {
            return path;
        } else {
            File parentFile = new File(path).getParentFile();

            if (parentFile == null) {
                return File.separator;
            } else {
                return parentFile.toString();
            }
        }
    }

    private static List<String> listChildPaths(String path) {
        // listFiles returns null when the path is not a readable directory, which yields no
        // candidates instead of an error.
        File[] files = new File(path).listFiles();

        if (files != null) {
            return Arrays.stream(files)
                    .map(file -> {
                        if (file.isDirectory()) {
                            // Directories get a trailing separator so that addCandidates leaves
                            // them open for the next segment.
                            return file.getAbsolutePath() + File.separator;
                        } else {
                            return file.getAbsolutePath();
                        }
                    })
                    .collect(Collectors.toList());
        } else {
            return List.of();
        }
    }

    private List<String> candidatesFor(String path, CompletionType type) {
        // The switch expression must cover every CompletionType constant, so a constant added to
        // the enum fails compilation here until it has a case.
        return switch (type) {
            case VOLUME ->
                    CliApi.listVolumes(client).stream()
                            .map(Volume::getName)
                            .toList();
            case CACHE ->
                    CliApi.listCaches(client).stream()
                            .map(FeCache::getLocationName)
                            .collect(Collectors.toList());
            case JOB ->
                    CliApi.listJobs(client).stream()
                            .map(JobStatus::getName)
                            .toList();
            // Keeps only jobs whose state reports an active sync.
            case JOB_ACTIVE ->
                    CliApi.listJobs(client).stream()
                            .filter(job -> job.getState().isActiveSync())
                            .map(JobStatus::getName)
                            .toList();
            case SOURCE ->
                    CliApi.listJobSources(client).stream()
                            .map(FeJobSourceBase::getName)
                            .toList();
            case CERTIFICATE ->
                    CliApi.listCertificates(client).stream()
                            .map(ExpiringIdentity::getName)
                            .collect(Collectors.toList());
            case ON_PREM ->
                    CliApi.listPrivateNodes(client).stream()
                            .map(FePrivateNode::getName)
                            .toList();
            case OBJECT -> {
                String parent = parentPath(path);
                String name = fileName(path);
                yield CliApi.listLiveObjects(client, parent, name);
            }
            case TRASH -> {
                String parent = parentPath(path);
                String name = fileName(path);
                yield CliApi.listTrashObjects(client, parent, name);
            }
            case ROLLBACK ->
                    CliApi.listAllProgresses(client, FeUserActionProgressType.ROLLBACK_VOLUME).stream()
                            .map(UserActionProgress::getId)
                            .toList();
            case ACTION_ID -> {
                Set<FeUserActionProgressType> progressTypeSet = Set.of(
                        FeUserActionProgressType.DOWNLOAD_OBJECT,
                        FeUserActionProgressType.DELETE_OBJECT,
                        FeUserActionProgressType.REHYDRATE_OBJECT
                );
                yield CliApi.listFinishedActionIds(client, progressTypeSet);
            }
            case TRASH_ACTION_ID -> {
                Set<FeUserActionProgressType> progressTypeSet = Set.of(
                        FeUserActionProgressType.DELETE_TRASH
                );
                yield CliApi.listFinishedActionIds(client, progressTypeSet);
            }
            // A single candidate holding the current time, formatted, gives the user a starting
            // value to edit.
            case DATE_TIME ->
                    List.of(LocalTimeUtil.formatDateTime(System.currentTimeMillis()));
            case DATE ->
                    List.of(LocalTimeUtil.formatDate(System.currentTimeMillis()));
            case TIME ->
                    List.of(LocalTimeUtil.formatTime(System.currentTimeMillis()));
            case FILE_SYSTEM ->
                    listChildPaths(parentDirOrSeparator(path));
        };
    }

    public void addCandidates(List<Candidate> candidates, String path, CompletionType type, List<String> blockedCandidates) {
        // Object paths are absolute on the server, so a typed "docs/a" is completed as "/docs/a".
        if (type == CompletionType.OBJECT) {
            path = LineInput.ensureLeadingSlash(path);
        }

        try {
            candidatesFor(path, type).stream()
                    .filter(value -> !blockedCandidates.contains(value))
                    .forEach(value -> {
                        // A candidate ending in a separator stays open so the user can keep typing
                        // inside it. The separator is '/' for server values and the platform
                        // separator for FILE_SYSTEM. CACHE and ON_PREM names always close
                        // completion, even when they end in '/'.
                        boolean complete = (!value.endsWith("/") && type != CompletionType.FILE_SYSTEM) ||
                                (!value.endsWith(File.separator) && type == CompletionType.FILE_SYSTEM) ||
                                type == CompletionType.CACHE ||
                                type == CompletionType.ON_PREM;
                        candidates.add(new Candidate(value, value, null, null, null, null, complete));
                    });
        } catch (Exception ignored) {
            // Completion failures are ignored
        }
    }
}
