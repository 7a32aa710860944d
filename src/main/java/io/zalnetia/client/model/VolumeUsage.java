/*
 * Maps volume usage JSON into counters, with the storage and download allowances held as int GiB
 * values and the used and cloud figures as longs. Three derived getters convert the GiB allowances
 * into bytes.
 */
package io.zalnetia.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * Storage and download allowances are represented in GiB.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class VolumeUsage {

    /**
     * 1024 cubed, which is 1,073,741,824 bytes per GiB.
     */
    private static final long BYTES_PER_GIGABYTE = 1024L * 1024L * 1024L;

    @JsonProperty("storage") int storage;

    @JsonProperty("ghostSpaceReleaseInfo") List<GhostSpaceReleaseInfo> ghostSpaceReleaseInfo;

    @JsonProperty("downloads") int downloads;

    @JsonProperty("downloadsUsed") long downloadsUsed;

    @JsonProperty("extraDownloads") int extraDownloads;

    @JsonProperty("extraDownloadsUsed") long extraDownloadsUsed;

    @JsonProperty("lastCloudQuota") long lastCloudQuota;

    @JsonProperty("lastCloudUsage") long lastCloudUsage;

    @JsonIgnore
    public long getStorageBytes() {
        return Math.multiplyExact(storage, BYTES_PER_GIGABYTE);
    }

    @JsonIgnore
    public long getDownloadsBytes() {
        return Math.multiplyExact(downloads, BYTES_PER_GIGABYTE);
    }

    @JsonIgnore
    public long getExtraDownloadsBytes() {
        return Math.multiplyExact(extraDownloads, BYTES_PER_GIGABYTE);
    }
}
