/*
 * Abstract sealed base for sync job origins. It holds the identity fields that Jackson serializes,
 * and the existing "type" property picks the subclass on deserialization. It also holds a session
 * counter kept out of JSON. Each protocol operation takes a session produced by openSession plus a
 * per-job source config. The S3 and SMB subclasses reject any session or config that is not their
 * own type. createSession is the entry point that builds the session type from the core and this
 * source's id.
 */
package io.zalnetia.core.fileSyncTool.source;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.zalnetia.SessionOption;
import io.zalnetia.StorageUrl;
import io.zalnetia.SyncEventSource;
import io.zalnetia.SyncJobSource;
import io.zalnetia.common.util.structs.ParallelWalk;
import io.zalnetia.common.util.structs.Result;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncException;
import io.zalnetia.core.fileSyncTool.exceptions.FileSyncWrapperException;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobRule;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceConfig;
import io.zalnetia.core.rocksdb.repository.fileSync.source.JobSourceType;

import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

/**
 * Core abstraction for different data origins (Local, SMB, S3).
 * Encapsulates protocol-specific URL building, session handling and stream access.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type"
)
@JsonSubTypes({
        // These names must match the JobSourceType values the subclasses pass to the constructor,
        // since the same "type" property is both read for dispatch and written by getType.
        @JsonSubTypes.Type(value = LocalJobSource.class, name = "LOCAL"),
        @JsonSubTypes.Type(value = SmbJobSource.class, name = "SMB"),
        @JsonSubTypes.Type(value = S3JobSource.class, name = "S3")
})
public abstract sealed class JobSource permits LocalJobSource, S3JobSource, SmbJobSource {

  private final String id;
  private final String name;
  private final String description;
  private final JobSourceType type;
  // Not serialized and not a constructor argument, so every new or deserialized instance starts at
  // 0; atomic so concurrent increments and decrements do not lose updates.
  private final AtomicInteger sessionCount;

  public JobSource(@JsonProperty("id") String id,
                   @JsonProperty("name") String name,
                   @JsonProperty("description") String description,
                   @JsonProperty("type") JobSourceType type) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.type = type;
    this.sessionCount = new AtomicInteger(0);
  }


  @JsonProperty("type")
  public JobSourceType getType() {
    return type;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("description")
  public String getDescription() {
    return description;
  }


  @JsonIgnore
  public int getSessionCount() {
    return sessionCount.get();
  }

  // Overwrites the count outright, so it can discard pending increments made by other threads.
  @JsonIgnore
  public void setSessionCount(int count) {
    sessionCount.set(count);
  }

  @JsonIgnore
  public void incrementSessionCount() {
    sessionCount.incrementAndGet();
  }

  @JsonIgnore
  public void decrementSessionCount() {
    // Nothing stops the count from going below zero if decrements outnumber increments.
    sessionCount.decrementAndGet();
  }


  @JsonIgnore
  public abstract String getSeparator();

  @JsonIgnore
  public SyncJobSource createSession(FileSystemCore fileSystemCore, SessionOption... sessionOptions) {
    Objects.requireNonNull(fileSystemCore);
    return openSession(SessionOption.SessionType.of(fileSystemCore, getId()), sessionOptions);
  }

  @JsonIgnore
  public abstract SyncJobSource openSession(SessionOption.SessionType sessionType, SessionOption... sessionOptions);

  @JsonIgnore
  public abstract StorageUrl resolveLocation(FileSystemCore fileSystemCore, SyncJobSource session, JobSourceConfig sourceConfig)
      throws FileSyncException;

  @JsonIgnore
  public abstract String getAbsolutePath(JobSourceConfig sourceConfig);

  @JsonIgnore
  public abstract void configureSession(SyncJobSource session) throws FileSyncException;

  @JsonIgnore
  public abstract boolean exists(String filePath, SyncJobSource session, JobSourceConfig sourceConfig)
      throws FileSyncException;

  @JsonIgnore
  public abstract String getDisplayName(JobSourceConfig sourceConfig) throws FileSyncException;

  // True for SMB and false for S3.
  @JsonIgnore
  public abstract boolean isFileBased();

  @JsonIgnore
  public abstract Optional<byte[]> readContent(String filePath, SyncJobSource session, JobSourceConfig sourceConfig)
      throws FileSyncException;

  @JsonIgnore
  public abstract Optional<BasicFileAttributes> getAttributes(String filePath, SyncJobSource session, JobSourceConfig sourceConfig)
      throws FileSyncException;

  @JsonIgnore
  public abstract ReadableSource openStream(String filePath, SyncJobSource session, JobSourceConfig sourceConfig)
      throws FileSyncException;

  @JsonIgnore
  public abstract <T> ParallelWalk.Handle<T> walkTree(
      String filePath,
      int depth,
      boolean recursive,
      ForkJoinPool threadPool,
      SyncJobSource session,
      JobSourceConfig sourceConfig,
      FailureHandler errorHandler,
      BiFunction<StorageUrl, BasicFileAttributes, Result<T>> predicate)
      throws FileSyncException, FileSyncWrapperException;

  @JsonIgnore
  public abstract boolean supportsSymlinks();

  @JsonIgnore
  public abstract SyncEventSource startActiveSync(SyncJobSource session, JobSourceConfig sourceConfig)
      throws FileSyncException;

  @JsonIgnore
  public abstract List<ExclusionRuleMatcher> buildExclusionRules(
      FileSystemCore fileSystemCore,
      List<JobRule> exclusionRules,
      JobSourceConfig sourceConfig) throws FileSyncException;

  @Override
  public String toString() {
    return name;
  }
}
