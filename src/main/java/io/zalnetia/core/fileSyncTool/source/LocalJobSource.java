/*
 * Adapts the local file system to the job-source contract. Most operations first check that the
 * session is a LocalSource and the config a JobLocalSourceConfig, throwing
 * IllegalArgumentException otherwise, then delegate to the LocalSource. Beyond delegation it
 * builds exclusion matchers from the job rules, adds prefix rules that keep the application's own
 * paths out of the sync, and derives a display name from the configured path's last element or its
 * root. Active synchronization throws UnsupportedOperationException and symlinks are reported as
 * unsupported.
 */
package io.zalnetia.core.fileSyncTool.source;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.LocalSource;
import io.zalnetia.LocalUrl;
import io.zalnetia.SessionOption;
import io.zalnetia.StorageUrl;
import io.zalnetia.SyncEventSource;
import io.zalnetia.SyncJobSource;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.OSUtil;
import io.zalnetia.common.util.structs.ParallelWalk;
import io.zalnetia.common.util.structs.Result;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncWrapperException;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobLocalSourceConfig;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRegexType;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRuleTargetType;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceConfig;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceType;

import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import jnr.posix.util.Platform;

/**
 * Job source backed by the local file system.
 */
public final class LocalJobSource extends JobSource {

	@JsonCreator
	public LocalJobSource(
			@JsonProperty("id") String id,
			@JsonProperty("name") String name,
			@JsonProperty("description") String description) {
		super(id, name, description, JobSourceType.LOCAL);
	}

	@Override
	public String getSeparator() {
		return LocalUrl.separator();
	}

	/**
	 * type and flags are ignored. This always delegates to LocalSource.create().
	 */
	public LocalSource createLocalSession(SessionOption.SessionType type, SessionOption... flags) {
		return LocalSource.create();
	}

	public LocalUrl listFiles(FileSystemCore fileSystem, SyncJobSource session, JobSourceConfig jobSource)
			throws FileSyncException {
		var localSession = asLocalSession(session);
		var localConfig = asLocalSourceConfig(jobSource);
		// Lists the configured path itself, not a path passed by the caller.
		return localSession.listPath(localConfig.getPath(), fileSystem);
	}

	@Override
	public String getAbsolutePath(JobSourceConfig jobSource) {
		var localConfig = asLocalSourceConfig(jobSource);
		return localConfig.getPath();
	}

	@Override
	public void configureSession(SyncJobSource session) {
		asLocalSession(session);
	}

	@Override
	public boolean exists(String s, SyncJobSource session, JobSourceConfig jobSource) throws FileSyncException {
		// True when an attribute read returns a value; a FileSyncException from the read
		// propagates.
		return getAttributes(s, session, jobSource).isPresent();
	}

	@Override
	public Optional<byte[]> readContent(String path, SyncJobSource session, JobSourceConfig jobSource)
			throws FileSyncException {
		var localSession = asLocalSession(session);
		// The config cast is kept only for its type check, so a wrong config fails before any I/O.
		asLocalSourceConfig(jobSource);
		return localSession.readBytes(path);
	}

	@Override
	public Optional<BasicFileAttributes> getAttributes(
			String path,
			SyncJobSource session,
			JobSourceConfig jobSource) throws FileSyncException {
		var localSession = asLocalSession(session);
		asLocalSourceConfig(jobSource);
		return localSession.readAttributes(path);
	}

	@Override
	public ReadableSource openStream(String path, SyncJobSource session, JobSourceConfig jobSource)
			throws FileSyncException {
		var localSession = asLocalSession(session);
		asLocalSourceConfig(jobSource);
		return localSession.openStream(path);
	}

	@Override
	public <T> ParallelWalk.Handle<T> walkTree(
			String rootPath,
			int threadCount,
			boolean useCurrentThread,
			ForkJoinPool commonPool,
			SyncJobSource session,
			JobSourceConfig jobSource,
			FailureHandler failureHandler,
			BiFunction<StorageUrl, BasicFileAttributes, Result<T>> visitor) throws FileSyncException, FileSyncWrapperException {
		var localSession = asLocalSession(session);
		asLocalSourceConfig(jobSource);
		// All walk parameters are passed through unchanged; the visitor gets each entry's URL and
		// attributes.
		return localSession.walk(rootPath, threadCount, useCurrentThread, commonPool, failureHandler, visitor);
	}

	@Override
	public boolean supportsSymlinks() {
		return false;
	}

	@Override
	public SyncEventSource startActiveSync(SyncJobSource session, JobSourceConfig jobSource) {
		// Type checks come first, so mismatched arguments give IllegalArgumentException; otherwise
		// the call always throws UnsupportedOperationException.
		asLocalSession(session);
		asLocalSourceConfig(jobSource);
		throw new UnsupportedOperationException("Local job source does not support active synchronization");
	}

	@Override
	public List<ExclusionRuleMatcher> buildExclusionRules(
			FileSystemCore fileSystem,
			List<JobRule> jobRules,
			JobSourceConfig jobSource) throws FileSyncException {
		var localJobSource = asLocalSourceConfig(jobSource);

		List<ExclusionRuleMatcher> rules = new ArrayList<>();

		// User rules come first in input order, followed by the automatic ones; any bad regex
		// aborts the build with FILE_SYNC_BAD_REGEX_RULE.
		for (JobRule rule : jobRules) {
			rules.add(toExclusionRule(rule));
		}

		// The application path comes from the static FileSystemCore.instance, while the dispatcher
		// paths below come from the fileSystem argument.
		var jobPath = FileSystemCore.instance.getPath();

		// Path.startsWith compares whole name elements: with source /data, the path /data/app
		// yields prefix "app", while /database does not match.
		if (jobPath.startsWith(Path.of(localJobSource.getPath()))) {
			var relativeJobPath = Path.of(localJobSource.getPath()).relativize(jobPath);
			rules.add(toExclusionRule(new JobRule(JobRegexType.PREFIX, relativeJobPath.toString(), JobRuleTargetType.BOTH)));
		}

		// Dispatcher paths are excluded only on Linux.
		if (Platform.IS_LINUX) {
			for (var jobDispatcherPath : fileSystem.getJobPaths().values()) {
				if (jobDispatcherPath.startsWith(Path.of(localJobSource.getPath()))) {
					var relativeJobDispatcherPath = Path.of(localJobSource.getPath()).relativize(jobDispatcherPath);
					rules.add(toExclusionRule(new JobRule(JobRegexType.PREFIX, relativeJobDispatcherPath.toString(), JobRuleTargetType.BOTH)));
				}
			}
		}

		return rules;
	}

	@Override
	public StorageUrl resolveLocation(FileSystemCore fileSystem, SyncJobSource session, JobSourceConfig jobSource)
			throws FileSyncException {
		// Resolves to the same listing as listFiles.
		return listFiles(fileSystem, session, jobSource);
	}

	@Override
	public SyncJobSource openSession(SessionOption.SessionType type, SessionOption[] flags) {
		return createLocalSession(type, flags);
	}

	@Override
	public String getDisplayName(JobSourceConfig jobSource) throws FileSyncException {
		var localJobSource = asLocalSourceConfig(jobSource);
		try {
			var path = Path.of(localJobSource.getPath());
			var fileName = path.getFileName();
			// getFileName is null for a root path; "/home/user/docs" gives "docs" and goes through
			// the validity check.
			if (fileName != null) {
				var name = fileName.toString();
				if (CommonUtils.isValidPath(CommonUtils.toUnixPath(name))) {
					return name;
				}
				throw new FileSyncException(UserErrorType.PATH_SOURCE_FORMAT, FileSyncErrorOrigin.SOURCE);
			} else {
				var root = path.getRoot();
				if (root == null) {
					throw new FileSyncException(UserErrorType.PATH_SOURCE_NOT_SUPPORTED, FileSyncErrorOrigin.SOURCE);
				}

				var rootPath = root.toString();
				// A Windows UNC root starts with two backslashes and is rejected as a shared path.
				if (OSUtil.isWindows() && rootPath.startsWith("\\\\")) {
					throw new FileSyncException(UserErrorType.PATH_SOURCE_LOCAL_CONTAINS_SHARED_PATH, FileSyncErrorOrigin.SOURCE);
				}
				// "C:\" becomes "C"; a Unix "/" becomes empty and is rejected below.
				var name = rootPath
						.replace(":", "")
						.replace("\\", "")
						.replace("/", "");

				if (name.isEmpty()) {
					throw new FileSyncException(UserErrorType.PATH_SOURCE_NOT_SUPPORTED, FileSyncErrorOrigin.SOURCE);
				}

				if (CommonUtils.isValidPath(CommonUtils.toUnixPath(name))) {
					return name;
				}

				throw new FileSyncException(UserErrorType.PATH_SOURCE_FORMAT, FileSyncErrorOrigin.SOURCE);
			}
		} catch (InvalidPathException e) {
			// An InvalidPathException from Path.of becomes PATH_SOURCE_FORMAT, keeping the cause.
			throw new FileSyncException(UserErrorType.PATH_SOURCE_FORMAT, e, FileSyncErrorOrigin.SOURCE);
		}
	}

	@Override
	public boolean isFileBased() {
		// Reports itself as file-based only on Windows.
		return Platform.IS_WINDOWS;
	}

	/**
	 * Builds an exclusion matcher from a rule, matching lower-cased paths against the rule's
	 * regex through a path matcher.
	 */
	private static ExclusionRuleMatcher toExclusionRule(JobRule jobRule) throws FileSyncException {
		Pattern pattern;
		try {
			// Built with the platform's separator; an IllegalArgumentException from the rule
			// becomes FILE_SYNC_BAD_REGEX_RULE.
			pattern = jobRule.buildPattern(FileSystems.getDefault().getSeparator(), true);
		} catch (IllegalArgumentException e) {
			Loggers.systemLogger.error("Could not build regex pattern for local job source exclusion rule {}", jobRule, e);
			throw new FileSyncException(UserErrorType.FILE_SYNC_BAD_REGEX_RULE, FileSyncErrorOrigin.OTHER);
		}

		PathMatcher matcher;
		try {
			// The compiled pattern text is reused in "regex:" syntax, so matching goes through the
			// default file system's Path handling.
			matcher = FileSystems.getDefault().getPathMatcher("regex:" + pattern.pattern());
		} catch (IllegalArgumentException | UnsupportedOperationException e) {
			Loggers.systemLogger.error("Could not build path matcher for local job source exclusion rule {}", jobRule, e);
			throw new FileSyncException(UserErrorType.FILE_SYNC_BAD_REGEX_RULE, FileSyncErrorOrigin.OTHER);
		}

		return ExclusionRuleMatcher.forRule(jobRule, path -> {
			try {
				// The path is lower-cased with Locale.ROOT before matching, so "Docs/A.txt" is
				// tested as "docs/a.txt" regardless of the system locale.
				return matcher.matches(Path.of(path.toLowerCase(Locale.ROOT)));
			} catch (InvalidPathException e) {
				Loggers.systemLogger.error("Could not convert path to Java path when matching local job source exclusion rule: {}", path, e);
				// A path that cannot be converted counts as matched, so it is excluded rather than
				// synced.
				return true;
			}
		});
	}

	private static LocalSource asLocalSession(SyncJobSource session) {
		// A null session fails the instanceof test and throws the same IllegalArgumentException.
		if (session instanceof LocalSource localSession) {
			return localSession;
		}
		throw new IllegalArgumentException("Session is not a JobLocalSession");
	}

	private static JobLocalSourceConfig asLocalSourceConfig(JobSourceConfig jobSource) {
		if (jobSource instanceof JobLocalSourceConfig source) {
			return source;
		}
		throw new IllegalArgumentException("Source config is not a JobLocalSourceConfig");
	}
}
