/*
 * Serves as the common read interface for stored progress snapshots and as the Jackson polymorphic
 * root. Each subclass writes its Type id under "t" through getType; on reading, Jackson picks the
 * subclass by that id and falls back to RegularProgress when "t" is absent. Subclasses supply
 * phase, start reason, times, ratio and messages. getDuration builds on their times, and the
 * static helpers convert instants to and from the stored strings.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.progress;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * EXISTING_PROPERTY means Jackson adds no type field of its own; the "t" value written comes from
 * getType.
 */
@JsonTypeInfo(
  use      = JsonTypeInfo.Id.NAME,
  include  = JsonTypeInfo.As.EXISTING_PROPERTY,
  property = "t",
  defaultImpl = RegularProgress.class)
@JsonSubTypes(
  {
    @JsonSubTypes.Type(value = RegularProgress.class, name = "r"),
    @JsonSubTypes.Type(value = InitialProgress.class, name = "ai"),
    @JsonSubTypes.Type(value = SyncProgress.class, name = "as"),
    @JsonSubTypes.Type(value = ReconciliationProgress.class, name = "ar")
  }
)
public abstract sealed class JobProgress permits CountedProgress, SyncProgress, ReconciliationProgress {

  // Each id must equal a name in @JsonSubTypes, because @JsonValue makes getID the value written
  // under "t".
  public static enum Type {
    REGULAR("r"), ACTIVE_INITIAL("ai"), ACTIVE_SYNC("as"), ACTIVE_RECONCILIATION("ar");

    private final String id;
    
    Type(String id) {
      this.id = Objects.requireNonNull(id);
    }

    @JsonValue
    public String getID() {
      return id;
    }
  }

  public static enum LogType {
    SUCCESS("ok", "success"), ERROR("err", "error");

    private final String id;
    private final String description;

    LogType(String id, String description) {
      this.id = Objects.requireNonNull(id);
      this.description = Objects.requireNonNull(description);
    }

    public String getID() {
      return id;
    }

    @Override
    public String toString() {
      return description;
    }

  }

  @JsonProperty("t")
  public abstract Type getType();

  @JsonIgnore
  public abstract JobPhase getPhase();
  @JsonIgnore
  public abstract JobStartReason getStartReason();
  @JsonIgnore
  public abstract OptionalDouble getProgressRatio();
  @JsonIgnore
  public abstract String getLogMessage(JobProgress.LogType type);
  @JsonIgnore
  public abstract Instant getStartTime();
  @JsonIgnore
  public abstract Instant getEndTime();

  @JsonIgnore
  public JobPerformanceData getDetails() {
    return JobPerformanceData.EMPTY;
  }

  // Empty when either time is missing. If the end precedes the start, the duration is negative.
  @JsonIgnore
  public final Optional<Duration> getDuration() {
    final Instant startTime = getStartTime();
    final Instant endTime = getEndTime();
    if (startTime != null && endTime != null) {
      return Optional.of(Duration.between(startTime, endTime));
    }
    return Optional.empty();
  }

  // Maps outcome counts to a final phase: (0, 0) gives success, (0, 4) gives error and (3, 4)
  // gives partial success. Any nonzero total with nonzero successes yields partial success.
  public static JobPhase derivePhase(long successfulCount, long totalCount) {
    if (totalCount == 0) {
      return JobPhase.FINISHED_WITH_SUCCESS;
    }
    if (successfulCount == 0) {
      return JobPhase.FINISHED_WITH_ERROR;
    }
    return JobPhase.FINISHED_WITH_PARTIAL_SUCCESS;
  }

  protected static Instant parseInstant(String value) {
    return value == null ? null : Instant.parse(value);
  }

  protected static String formatInstant(Instant instant) {
    return instant == null ? null : instant.toString();
  }
}
