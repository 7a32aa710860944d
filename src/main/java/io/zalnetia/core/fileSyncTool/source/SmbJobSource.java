/*
 * Job source for an SMB share. The constructor normalizes credentials so an empty user name always
 * carries an empty password. It builds a base SmbUrl from host and share, and defaults a missing
 * version to unversioned. File operations cast the session to PollingTask and resolve and check
 * paths under the configured root, then delegate to it. Opening a session can also schedule
 * polling and periodic checks. copyAsVersion migrates unversioned sources to version 1, first
 * probing a connection to decide whether to keep the domain.
 */
package io.zalnetia.core.fileSyncTool.source;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.PollingTask;
import io.zalnetia.SessionOption;
import io.zalnetia.SmbShare;
import io.zalnetia.SmbUrl;
import io.zalnetia.StorageUrl;
import io.zalnetia.SyncEventSource;
import io.zalnetia.SyncJobSource;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.ParallelWalk;
import io.zalnetia.common.util.structs.Result;
import io.zalnetia.core.fileSyncTool.ActiveSyncScheduler;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.fileSyncTool.PeriodicChecker;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncWrapperException;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSMBSourceConfig;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceConfig;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceType;

import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

/**
 * Source configuration for SMB file shares.
 */
public final class SmbJobSource extends JobSource {

  /**
   * Value stored when the JSON has no version; copyAsVersion treats anything below FIRST_VERSION
   * as needing migration.
   */
  private static final int UNVERSIONED = 0;
  private static final int FIRST_VERSION = 1;

  public static final int DEFAULT_VERSION = 1;

  private final String hostname;
  private final String domain;
  private final String shareName;
  private final String userName;
  private final String password;
  private final SmbUrl path;

  /**
   * Serialized, so a copy migrated to FIRST_VERSION keeps that version when saved and reloaded.
   */
  private final int version;

  /**
   * The version is an Integer so that an absent JSON field arrives as null and becomes
   * UNVERSIONED, not a failure.
   */
  @JsonCreator
  public SmbJobSource(
      @JsonProperty("id") String id,
      @JsonProperty("name") String name,
      @JsonProperty("description") String description,
      @JsonProperty("hostname") String hostname,
      @JsonProperty("domain") String domain,
      @JsonProperty("shareName") String shareName,
      @JsonProperty("userName") String userName,
      @JsonProperty("password") String password,
      @JsonProperty("version") Integer version) throws FileSyncException {
    super(id, name, description, JobSourceType.SMB);
    // Null credentials become empty strings, so the stored fields are never null.
    String resolvedUserName = userName != null ? userName : "";
    String resolvedPassword = password != null ? password : "";
    // A user name that is empty after normalizing forces an empty password. For example, userName
    // null with password "pw" stores "" for both.
    if (resolvedUserName.isEmpty()) {
      resolvedPassword = "";
    }
    this.hostname = hostname;
    this.domain = domain;
    this.shareName = shareName;
    this.userName = resolvedUserName;
    this.password = resolvedPassword;
    // Throws FileSyncException when SmbUrl rejects the hostname or share name.
    this.path = createPath(hostname, shareName);
    this.version = version != null ? version : UNVERSIONED;
  }

  @JsonProperty("hostname")
  public String getHostname() {
    return hostname;
  }

  @JsonProperty("domain")
  public String getDomain() {
    return domain;
  }

  @JsonProperty("shareName")
  public String getShareName() {
    return shareName;
  }

  @JsonProperty("userName")
  public String getUserName() {
    return userName;
  }

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

    /**
     * Kept out of JSON because the constructor rebuilds it from hostname and shareName.
     */
    @JsonIgnore
    public SmbUrl getPath() {
        return path;
    }

  /**
   * Converts SmbUrl's IllegalArgumentException into a PATH_SOURCE_FORMAT error tagged SOURCE,
   * logging the cause.
   */
  private static SmbUrl createPath(String hostname, String shareName) throws FileSyncException {
    try {
      return new SmbUrl(hostname, shareName);
    } catch (IllegalArgumentException ex) {
      Loggers.systemLogger.error("Invalid path on Source SMB URL creation", ex);
      throw new FileSyncException(UserErrorType.PATH_SOURCE_FORMAT, ex, FileSyncErrorOrigin.SOURCE);
    }
  }

  /**
   * Same conversion for a child of the share URL, with the relative string logged.
   */
  private static SmbUrl resolvePath(SmbUrl base, String relative) throws FileSyncException {
    try {
      return base.child(relative);
    } catch (IllegalArgumentException ex) {
      Loggers.systemLogger.error("Invalid path on Source SMB URL resolve (relative = '{}')", relative, ex);
      throw new FileSyncException(UserErrorType.PATH_SOURCE_FORMAT, ex, FileSyncErrorOrigin.SOURCE);
    }
  }

  @Override
  public String getSeparator() {
    return "/";
  }

  public PollingTask buildSmbSession(SessionOption.SessionType sessionType, SessionOption... sessionOptions) {
    SessionOption.PollOption pollOption = null;
    SessionOption.CheckOption checkOption = null;
    // If the options repeat a type, the last PollOption or CheckOption wins; options of any other
    // type are ignored.
    for (SessionOption option : sessionOptions) {
      if (option instanceof SessionOption.PollOption pollOpt) {
        pollOption = pollOpt;
      } else if (option instanceof SessionOption.CheckOption checkOpt) {
        checkOption = checkOpt;
      }
    }
    // The chosen options go into the task itself and are also used afterwards to schedule it, so
    // scheduling always runs on a fully created task.
    PollingTask pollingTask = PollingTask.create(userName, password, hostname, domain, shareName, pollOption, checkOption);
    if (pollOption != null) {
      // Polling is scheduled only when a PollOption was given, using its job name, executor and
      // repository.
      ActiveSyncScheduler.schedulePolling(pollingTask, pollOption.jobName(), pollOption.executor(), pollOption.repository());
    }
    if (checkOption != null) {
      // A periodic check is scheduled only when a CheckOption was given, on that option's
      // scheduler.
      PeriodicChecker.schedule(pollingTask, checkOption.scheduler());
    }
    return pollingTask;
  }

  /**
   * Returns the configured path under the share when it exists. Otherwise it throws
   * PATH_SOURCE_NOT_EXISTS, or PATH_SOURCE_FORMAT for a malformed config path.
   */
  public SmbUrl resolveExistingPath(
      FileSystemCore fileSystemCore,
      SyncJobSource session,
      JobSourceConfig sourceConfig) throws FileSyncException {
    PollingTask smbSession = requireSmbSession(session);
    JobSMBSourceConfig smbConfig = requireSmbSourceConfig(sourceConfig);
    SmbUrl resolved = resolvePath(path, smbConfig.getPath());
    // The existence test runs through getAttributes, so the resolved URL is checked against the
    // configured root like any caller path.
    if (exists(resolved.toString(), smbSession, sourceConfig)) {
      return resolved;
    }
    throw new FileSyncException(UserErrorType.PATH_SOURCE_NOT_EXISTS, FileSyncErrorOrigin.SOURCE);
  }

  @Override
  public String getAbsolutePath(JobSourceConfig sourceConfig) {
    JobSMBSourceConfig smbConfig = requireSmbSourceConfig(sourceConfig);
    // Built through SmbUrl.resolveUrl directly, not through resolvePath, so it declares no
    // FileSyncException.
    return SmbUrl.resolveUrl(path, smbConfig.getPath());
  }

  @Override
  public void configureSession(SyncJobSource session) throws FileSyncException {
    PollingTask smbSession = requireSmbSession(session);
    smbSession.connect(true);
  }

  @Override
  public boolean exists(String filePath, SyncJobSource session, JobSourceConfig sourceConfig) throws FileSyncException {
    return getAttributes(filePath, session, sourceConfig).isPresent();
  }

  @Override
  public String getDisplayName(JobSourceConfig sourceConfig) throws FileSyncException {
    JobSMBSourceConfig smbConfig = requireSmbSourceConfig(sourceConfig);
    // Uses the path part of the resolved URL; an empty base name falls back to the share name.
    String name = CommonUtils.baseName(resolvePath(path, smbConfig.getPath()).getPath());
    return !name.isEmpty() ? name : shareName;
  }

  @Override
  public boolean isFileBased() {
    return true;
  }

  @Override
  public Optional<byte[]> readContent(String filePath, SyncJobSource session, JobSourceConfig sourceConfig)
      throws FileSyncException {
    PollingTask smbSession = requireSmbSession(session);
    JobSMBSourceConfig smbConfig = requireSmbSourceConfig(sourceConfig);
    // Rejects paths outside the configured root before reading through the session.
    resolvePath(path, smbConfig.getPath()).requireParentOf(filePath);
    return smbSession.readContent(filePath);
  }

  @Override
  public Optional<BasicFileAttributes> getAttributes(String filePath, SyncJobSource session, JobSourceConfig sourceConfig)
      throws FileSyncException {
    PollingTask smbSession = requireSmbSession(session);
    JobSMBSourceConfig smbConfig = requireSmbSourceConfig(sourceConfig);
    resolvePath(path, smbConfig.getPath()).requireParentOf(filePath);
    // The path is relativized against the share base and not the configured subfolder.
    return smbSession.getAttributes(path.relativize(filePath));
  }

  @Override
  public ReadableSource openStream(String filePath, SyncJobSource session, JobSourceConfig sourceConfig)
      throws FileSyncException {
    PollingTask smbSession = requireSmbSession(session);
    JobSMBSourceConfig smbConfig = requireSmbSourceConfig(sourceConfig);
    resolvePath(path, smbConfig.getPath()).requireParentOf(filePath);
    return smbSession.openReader(path.relativize(filePath));
  }

  @Override
  public <T> ParallelWalk.Handle<T> walkTree(
      String filePath,
      int depth,
      boolean recursive,
      ForkJoinPool threadPool,
      SyncJobSource session,
      JobSourceConfig sourceConfig,
      FailureHandler errorHandler,
      BiFunction<StorageUrl, BasicFileAttributes, Result<T>> predicate)
      throws FileSyncException, FileSyncWrapperException {
    PollingTask smbSession = requireSmbSession(session);
    JobSMBSourceConfig smbConfig = requireSmbSourceConfig(sourceConfig);
    // The configured root is re-resolved on each call, and the start path must lie under it.
    resolvePath(this.path, smbConfig.getPath()).requireParentOf(filePath);

    // The walk starts from the share-relative path, with the share base passed alongside; failures
    // during traversal go to errorHandler.
    return smbSession.walk(
        this.path.relativize(filePath),
        depth,
        recursive,
        threadPool,
        errorHandler,
        predicate,
        this.path
    );
  }

  @Override
  public boolean supportsSymlinks() {
    // True here, while the S3 source returns false.
    return true;
  }

  @Override
  public SyncEventSource startActiveSync(SyncJobSource session, JobSourceConfig sourceConfig)
      throws FileSyncException {
    PollingTask smbSession = requireSmbSession(session);
    JobSMBSourceConfig smbConfig = requireSmbSourceConfig(sourceConfig);
    // Watches the path part of the resolved configured root, with the share base passed too;
    // unlike resolveExistingPath, it does not check first that the root exists.
    return smbSession.watch(
        resolvePath(path, smbConfig.getPath()).getPath(),
        path
    );
  }

  @Override
  public List<ExclusionRuleMatcher> buildExclusionRules(
      FileSystemCore fileSystemCore,
      List<JobRule> exclusionRules,
      JobSourceConfig sourceConfig) throws FileSyncException {
    List<ExclusionRuleMatcher> matchers = new ArrayList<>();
    // One matcher per rule, in order; an empty list gives an empty result, and the first bad
    // pattern aborts the build.
    for (JobRule rule : exclusionRules) {
      matchers.add(createExclusionRule(rule));
    }
    return matchers;
  }

  private static ExclusionRuleMatcher createExclusionRule(JobRule rule) throws FileSyncException {
    final Pattern pattern;
    try {
      pattern = rule.buildPattern("/");
    } catch (IllegalArgumentException ex) {
      Loggers.systemLogger.error("Could not build regex pattern for SMB job source exclusion rule {}", rule, ex);
      // The regex error is logged but not attached as the cause.
      throw new FileSyncException(UserErrorType.FILE_SYNC_BAD_REGEX_RULE, FileSyncErrorOrigin.OTHER);
    }
    // The pattern must match the whole candidate, because matches() is used.
    return ExclusionRuleMatcher.forRule(rule, candidate -> pattern.matcher(candidate).matches());
  }

  // Returns a version-1 copy of an unversioned source (domain cleared when supportsSmb1() holds); empty otherwise.
  public Optional<SmbJobSource> copyAsVersion() throws FileSyncException {
    // The connection probe runs only for unversioned sources. Version 0 yields a copy at version
    // 1, while version 1 or higher returns empty without contacting the server.
    if (this.version < FIRST_VERSION) {
      // If the probe connects, the copy gets an empty domain; if it fails, the current domain is
      // kept.
      String newDomain = this.supportsSmb1() ? "" : this.domain;
      // The copy goes through the constructor again, so credentials are normalized again and a bad
      // host or share can throw FileSyncException.
      return Optional.of(
          new SmbJobSource(
              this.getId(),
              this.getName(),
              this.getDescription(),
              this.hostname,
              newDomain,
              this.shareName,
              this.userName,
              this.password,
              FIRST_VERSION
          )
      );
    }

    return Optional.empty();
  }

  private boolean supportsSmb1() {
    // Each probe uses fresh Properties, so settings from one probe never carry into the next.
    Properties p = new Properties();

    // Only the jcifs response timeout is set here, to 30000 milliseconds.
    p.setProperty("jcifs.smb.client.responseTimeout", "30000");
    // The probe uses this instance's current domain and normalized credentials.
    return SmbShare.canConnect(this.hostname, this.domain, this.shareName, this.userName, this.password, p);
  }

  private static PollingTask requireSmbSession(SyncJobSource session) {
    // The session must be the PollingTask this source opened; any other type raises an unchecked
    // IllegalArgumentException.
    if (session instanceof PollingTask smbSession) {
      return smbSession;
    }
    throw new IllegalArgumentException("Session is not a JobSMBSession");
  }

  private static JobSMBSourceConfig requireSmbSourceConfig(JobSourceConfig sourceConfig) {
    // A config that is not an SMB config raises IllegalArgumentException, the same way as a wrong
    // session.
    if (sourceConfig instanceof JobSMBSourceConfig smbConfig) {
      return smbConfig;
    }
    throw new IllegalArgumentException("Source config is not a JobSMBSourceConfig");
  }

  @Override
  public StorageUrl resolveLocation(
      FileSystemCore fileSystemCore,
      SyncJobSource session,
      JobSourceConfig sourceConfig) throws FileSyncException {
    // Delegates to resolveExistingPath, so the location must already exist on the share.
    return resolveExistingPath(fileSystemCore, session, sourceConfig);
  }

  @Override
  public SyncJobSource openSession(SessionOption.SessionType sessionType, SessionOption... sessionOptions) {
    // May schedule polling or periodic checks as a side effect, depending on the options passed.
    return buildSmbSession(sessionType, sessionOptions);
  }
}
