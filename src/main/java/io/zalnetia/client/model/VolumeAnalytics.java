/*
 * Holds one timestamped set of counters and lists for a volume as a JSON-mapped bean; Lombok
 * supplies the builder, accessors, equals, hashCode and both constructors used by Jackson and
 * callers.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.Instant;
import java.util.List;

/**
 * Analytics for a volume.
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class VolumeAnalytics {
    /**
     * ts is a java.time Instant, so the mapper must support java.time types for this field to
     * bind.
     */
    @JsonProperty("ts")
    private Instant ts;
    @JsonProperty("volumeId")
    private String volumeId;

    /**
     * Every counter is a boxed Long, so a key missing from the JSON leaves null rather than 0, and
     * callers doing arithmetic must check for null.
     */
    @JsonProperty("nextInodeNumber")
    private Long nextInodeNumber;
    @JsonProperty("auxNextInodeNumber")
    private Long auxNextInodeNumber;

    @JsonProperty("liveSpace")
    private Long liveSpace;
    @JsonProperty("liveNumOfFiles")
    private Long liveNumOfFiles;
    @JsonProperty("liveNumOfBlocks")
    private Long liveNumOfBlocks;
    @JsonProperty("liveVersioningSpace")
    private Long liveVersioningSpace;
    @JsonProperty("trashSpace")
    private Long trashSpace;
    @JsonProperty("trashVersioningSpace")
    private Long trashVersioningSpace;
    @JsonProperty("trashNumOfFiles")
    private Long trashNumOfFiles;
    @JsonProperty("trashNumOfBlocks")
    private Long trashNumOfBlocks;

    @JsonProperty("newDownloads")
    private Long newDownloads;
    @JsonProperty("newUploads")
    private Long newUploads;
    @JsonProperty("newDeletes")
    private Long newDeletes;

    @JsonProperty("newAggregations")
    private Long newAggregations;
    @JsonProperty("deletedAggregations")
    private Long deletedAggregations;

    /**
     * Both lists stay null, not empty, when their keys are absent.
     */
    @JsonProperty("newGhostSpace")
    private List<GhostSpaceReleaseInfo> newGhostSpace;

    @JsonProperty("dailyCloudObjectsUpdate")
    private List<DailyCloudObjectsUpdateInfo> dailyCloudObjectsUpdate;

    @JsonProperty("newLastCloudUsedSize")
    private Long newLastCloudUsedSize;
    @JsonProperty("deletedLastCloudUsedSize")
    private Long deletedLastCloudUsedSize;
}
