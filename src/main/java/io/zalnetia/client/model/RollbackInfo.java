/*
 * One rollback of a volume: its IDs, an Instant timestamp, a start and end date held as Long
 * values, and four Long counts, each mapped to JSON by Jackson. Lombok adds getters, setters and a
 * no-arg constructor that leaves every field null.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** RollbackInfo. */
@Getter
@Setter
@NoArgsConstructor
public class RollbackInfo {
  @JsonProperty("volumeId")
  private String volumeId;

  @JsonProperty("email")
  private String email;

  @JsonProperty("rollbackId")
  private String rollbackId;

  @JsonProperty("rollbackTs")
  private Instant rollbackTs;

  @JsonProperty("startDate")
  private Long startDate;

  @JsonProperty("endDate")
  private Long endDate;

  @JsonProperty("trashedCount")
  private Long trashedCount;

  @JsonProperty("trashRestoredCount")
  private Long trashRestoredCount;

  @JsonProperty("movedCount")
  private Long movedCount;

  @JsonProperty("versionRestoredCount")
  private Long versionRestoredCount;

  /**
   * The parameters are primitive longs, so the autoboxed Long fields set here are never null;
   * email is not a parameter and stays null unless set afterwards.
   */
  public RollbackInfo(
      String volumeId,
      String rollbackId,
      Instant rollbackTs,
      long startDate,
      long endDate,
      long trashedCount,
      long trashRestoredCount,
      long movedCount,
      long versionRestoredCount) {
    this.volumeId = volumeId;
    this.rollbackId = rollbackId;
    this.rollbackTs = rollbackTs;
    this.startDate = startDate;
    this.endDate = endDate;
    this.trashedCount = trashedCount;
    this.trashRestoredCount = trashRestoredCount;
    this.movedCount = movedCount;
    this.versionRestoredCount = versionRestoredCount;
  }
}
