/*
 * Job source for an S3 bucket. The constructor builds a base S3Url from endpoint and bucket once,
 * so a malformed endpoint or bucket fails at construction. Each file operation follows the same
 * steps: cast the session and config, resolve the configured path under the base, check that the
 * requested path lies under it, then make the path relative to the bucket base and delegate to
 * S3Source. The source is not file based and has no symlinks. Active sync throws, and readContent
 * returns no bytes.
 */
package io.zalnetia.core.fileSyncTool.source;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.zalnetia.S3Source;
import io.zalnetia.S3Url;
import io.zalnetia.SessionOption;
import io.zalnetia.StorageUrl;
import io.zalnetia.SyncEventSource;
import io.zalnetia.SyncJobSource;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.structs.ParallelWalk;
import io.zalnetia.common.util.structs.Result;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncWrapperException;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobS3SourceConfig;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceConfig;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceType;

import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

/**
 * Source configuration for S3 buckets.
 */
public final class S3JobSource extends JobSource {

  private final String endpoint;
  private final String bucket;
  private final String accessKey;
  private final String secretKey;
  private final String region;
  /**
   * Base URL for the whole bucket; every configured path and request path is resolved or
   * relativized against it.
   */
  private final S3Url path;

  private final boolean pathStyleEnabled;

  private final String certificateName;
  private final String certificate;

  /**
   * Throws FileSyncException from createPath when S3Url rejects the endpoint or bucket, so such an
   * instance is never built.
   */
  @JsonCreator
  public S3JobSource(
      @JsonProperty("id") String id,
      @JsonProperty("name") String name,
      @JsonProperty("description") String description,
      @JsonProperty("endpoint") String endpoint,
      @JsonProperty("bucket") String bucket,
      @JsonProperty("accessKey") String accessKey,
      @JsonProperty("secretKey") String secretKey,
      @JsonProperty("region") String region,
      @JsonProperty("isPathStyleEnabled") boolean pathStyleEnabled,
      @JsonProperty("certificateName") String certificateName,
      @JsonProperty("certificate") String certificate) throws FileSyncException {
    super(id, name, description, JobSourceType.S3);
    this.endpoint = endpoint;
    this.bucket = bucket;
    this.accessKey = accessKey;
    this.secretKey = secretKey;
    this.region = region;
    this.pathStyleEnabled = pathStyleEnabled;
    this.certificateName = certificateName;
    this.certificate = certificate;
    // Assigned last, after the raw settings, so the derived URL always reflects the endpoint and
    // bucket stored on this instance.
    this.path = createPath(endpoint, bucket);
  }

  @JsonProperty("endpoint")
  public String getEndpoint() {
    return endpoint;
  }

  @JsonProperty("bucket")
  public String getBucket() {
    return bucket;
  }

  @JsonProperty("accessKey")
  public String getAccessKey() {
    return accessKey;
  }

    @JsonProperty("secretKey")
    public String getSecretKey() {
      return secretKey;
    }

    @JsonProperty("region")
    public String getRegion() {
      return region;
    }

  /**
   * The JSON name matches the constructor's property name, so a serialize and deserialize round
   * trip keeps the flag.
   */
  @JsonProperty("isPathStyleEnabled")
  public boolean isPathStyleEnabled() { return pathStyleEnabled; }

  @JsonProperty("certificateName")
  public String getCertificateName() { return certificateName; }

  @JsonProperty("certificate")
  public String getCertificate() { return certificate; }

  /**
   * Kept out of JSON because it is rebuilt from endpoint and bucket whenever the constructor runs.
   */
  @JsonIgnore
  public S3Url getPath() {
    return path;
  }

  /**
   * Converts S3Url's IllegalArgumentException into a user-facing PATH_SOURCE_FORMAT error tagged
   * SOURCE, logging the original cause.
   */
  private static S3Url createPath(String endpoint, String bucket) throws FileSyncException {
    try {
      return new S3Url(endpoint, bucket);
    } catch (IllegalArgumentException ex) {
      Loggers.systemLogger.error("Invalid path on Source S3 URL creation", ex);
      throw new FileSyncException(UserErrorType.PATH_SOURCE_FORMAT, ex, FileSyncErrorOrigin.SOURCE);
    }
  }

  /**
   * Same conversion as createPath, for a child of the base; the offending relative string is
   * logged.
   */
  private static S3Url resolvePath(S3Url base, String relative) throws FileSyncException {
    try {
      return base.child(relative);
    } catch (IllegalArgumentException ex) {
      Loggers.systemLogger.error("Invalid path on Source S3 URL resolve (relative = '{}')", relative, ex);
      throw new FileSyncException(UserErrorType.PATH_SOURCE_FORMAT, ex, FileSyncErrorOrigin.SOURCE);
    }
  }

  @Override
  public String getSeparator() {
    return "/";
  }

  /**
   * Creates a new S3Source from the stored settings on every call; nothing is cached on this
   * instance.
   */
  public S3Source buildS3Session(SessionOption.SessionType sessionType, SessionOption... sessionOptions) {
    return S3Source.create(endpoint, bucket, accessKey, secretKey, region, pathStyleEnabled, certificateName, certificate, sessionType);
  }

  /**
   * Resolves the config path under the bucket base and returns it only if it exists. Otherwise it
   * throws PATH_SOURCE_NOT_EXISTS. A malformed config path surfaces as PATH_SOURCE_FORMAT instead.
   */
  public S3Url resolveExistingPath(
      FileSystemCore fileSystemCore,
      SyncJobSource session,
      JobSourceConfig sourceConfig) throws FileSyncException {
    S3Source s3Session = requireS3Session(session);
    JobS3SourceConfig s3Config = requireS3SourceConfig(sourceConfig);
    S3Url resolved = resolvePath(path, s3Config.getPath());
    // Existence is checked through exists, and so through getAttributes, so the resolved URL's
    // string form goes through the same under-root check as any caller path.
    if (exists(resolved.toString(), s3Session, s3Config)) {
      return resolved;
    }
    throw new FileSyncException(UserErrorType.PATH_SOURCE_NOT_EXISTS, FileSyncErrorOrigin.SOURCE);
  }

  @Override
  public String getAbsolutePath(JobSourceConfig sourceConfig) {
    JobS3SourceConfig s3Config = requireS3SourceConfig(sourceConfig);
    // Builds the string through S3Url.resolveUrl directly and not through resolvePath, so it
    // declares no FileSyncException.
    return S3Url.resolveUrl(path, s3Config.getPath());
  }

  @Override
  public void configureSession(SyncJobSource session) throws FileSyncException {
    S3Source s3Session = requireS3Session(session);
    s3Session.connect(true);
  }

  @Override
  public boolean exists(String filePath, SyncJobSource session, JobSourceConfig sourceConfig) throws FileSyncException {
    // An object counts as existing exactly when S3Source returns attributes for it.
    return getAttributes(filePath, session, sourceConfig).isPresent();
  }

  @Override
  public String getDisplayName(JobSourceConfig sourceConfig) throws FileSyncException {
    JobS3SourceConfig s3Config = requireS3SourceConfig(sourceConfig);
    // If the resolved key yields an empty base name, the bucket name is shown instead.
    String name = CommonUtils.baseName(resolvePath(path, s3Config.getPath()).getKey());
    return !name.isEmpty() ? name : bucket;
  }

  @Override
  public boolean isFileBased() {
    // False here, while the SMB source returns true.
    return false;
  }

  @Override
  public Optional<byte[]> readContent(String filePath, SyncJobSource session, JobSourceConfig sourceConfig)
      throws FileSyncException {
    JobS3SourceConfig s3Config = requireS3SourceConfig(sourceConfig);
    // Validates the path like the other operations, so a path outside the configured root still
    // fails here.
    resolvePath(path, s3Config.getPath()).requireParentOf(filePath);
    // Always empty for S3, so callers receive no bytes from this method for this source.
    return Optional.empty();
  }

  @Override
  public Optional<BasicFileAttributes> getAttributes(String filePath, SyncJobSource session, JobSourceConfig sourceConfig)
      throws FileSyncException {
    S3Source s3Session = requireS3Session(session);
    JobS3SourceConfig s3Config = requireS3SourceConfig(sourceConfig);
    // The config path is re-resolved on every call. An invalid config path therefore fails each
    // operation with PATH_SOURCE_FORMAT before any request is made.
    resolvePath(path, s3Config.getPath()).requireParentOf(filePath);
    // The path is relativized against the bucket base and not the configured subfolder, so
    // S3Source receives a location relative to the bucket.
    return s3Session.getAttributes(path.relativize(filePath));
  }

  @Override
  public ReadableSource openStream(String filePath, SyncJobSource session, JobSourceConfig sourceConfig)
      throws FileSyncException {
    S3Source s3Session = requireS3Session(session);
    JobS3SourceConfig s3Config = requireS3SourceConfig(sourceConfig);
    resolvePath(path, s3Config.getPath()).requireParentOf(filePath);
    return s3Session.openReader(path.relativize(filePath));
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
    S3Source s3Session = requireS3Session(session);
    JobS3SourceConfig s3Config = requireS3SourceConfig(sourceConfig);
    resolvePath(path, s3Config.getPath()).requireParentOf(filePath);
    // The start location is relative to the bucket base, and the base itself is passed as the last
    // argument to walk; failures during the walk go to errorHandler.
    return s3Session.walk(
        path.relativize(filePath),
        depth,
        recursive,
        threadPool,
        errorHandler,
        predicate,
        path
    );
  }

  @Override
  public boolean supportsSymlinks() {
    return false;
  }

  @Override
  public SyncEventSource startActiveSync(SyncJobSource session, JobSourceConfig sourceConfig) {
    // Argument types are checked first, so a wrong session or config gives
    // IllegalArgumentException and not the unsupported-operation error.
    requireS3Session(session);
    requireS3SourceConfig(sourceConfig);
    throw new UnsupportedOperationException("S3 job source does not support active synchronization");
  }

  @Override
  public List<ExclusionRuleMatcher> buildExclusionRules(
      FileSystemCore fileSystemCore,
      List<JobRule> exclusionRules,
      JobSourceConfig sourceConfig) throws FileSyncException {
    // One matcher per rule, in input order. An empty rule list gives an empty result, and the
    // first rule whose pattern fails aborts the whole build.
    List<ExclusionRuleMatcher> matchers = new ArrayList<>();
    for (JobRule rule : exclusionRules) {
      matchers.add(createExclusionRule(rule));
    }
    return matchers;
  }

  private static ExclusionRuleMatcher createExclusionRule(JobRule rule) throws FileSyncException {
    final Pattern pattern;
    try {
      // The separator passed is "/", the same value getSeparator returns.
      pattern = rule.buildPattern("/");
    } catch (IllegalArgumentException ex) {
      Loggers.systemLogger.error("Could not build regex pattern for S3 job source exclusion rule {}", rule, ex);
      // The regex error is logged, but it is not attached as the cause of the thrown exception.
      throw new FileSyncException(UserErrorType.FILE_SYNC_BAD_REGEX_RULE, FileSyncErrorOrigin.OTHER);
    }
    // matches() requires the whole candidate string to match the pattern, not just a substring.
    return ExclusionRuleMatcher.forRule(rule, candidate -> pattern.matcher(candidate).matches());
  }

  /**
   * The session must be the S3Source this source opened. Any other type is a programming
   * error, hence the unchecked exception.
   */
  private static S3Source requireS3Session(SyncJobSource session) {
    if (session instanceof S3Source s3Session) {
      return s3Session;
    }
    throw new IllegalArgumentException("Session is not a JobS3Session");
  }

  /**
   * As with the session, a config of any other type raises an unchecked IllegalArgumentException.
   */
  private static JobS3SourceConfig requireS3SourceConfig(JobSourceConfig sourceConfig) {
    if (sourceConfig instanceof JobS3SourceConfig s3Config) {
      return s3Config;
    }
    throw new IllegalArgumentException("Source config is not a JobS3SourceConfig");
  }

  @Override
  public StorageUrl resolveLocation(
      FileSystemCore fileSystemCore,
      SyncJobSource session,
      JobSourceConfig sourceConfig) throws FileSyncException {
    // Because this delegates to resolveExistingPath, the location must already exist in the
    // bucket.
    return resolveExistingPath(fileSystemCore, session, sourceConfig);
  }

  @Override
  public SyncJobSource openSession(SessionOption.SessionType sessionType, SessionOption... sessionOptions) {
    // Returns the S3Source built from this source's stored settings.
    return buildS3Session(sessionType, sessionOptions);
  }
}
