package io.zalnetia;

import java.time.Instant;
import java.util.Collections;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * One volume's usage and limits as the agent counts them: quotas, live, versioning, trash and
 * ghost space with its release dates, downloads and last-cloud usage. Built by BucketUsage, read
 * by the volume mapping.
 */
public final class VolumeAnalytics {
    public static final VolumeAnalytics EMPTY = builder().build();
    private final long storageQuota;
    private final long totalSize;
    private final long liveSpace;
    private final long liveVersioningSpace;
    private final long trashSpace;
    private final long trashVersioningSpace;
    private final long ghostSpace;
    private final long downloadQuota;
    private final long downloads;
    private final long extraDownloadQuota;
    private final long extraDownloads;
    private final long lastCloudQuota;
    private final long lastCloudUsedSize;
    private final NavigableMap<Instant, Long> ghostSpaceReleaseInfo;

    private VolumeAnalytics(Builder b) {
        this.storageQuota = b.storageQuota;
        this.totalSize = b.totalSize;
        this.liveSpace = b.liveSpace;
        this.liveVersioningSpace = b.liveVersioningSpace;
        this.trashSpace = b.trashSpace;
        this.trashVersioningSpace = b.trashVersioningSpace;
        this.ghostSpace = b.ghostSpace;
        this.downloadQuota = b.downloadQuota;
        this.downloads = b.downloads;
        this.extraDownloadQuota = b.extraDownloadQuota;
        this.extraDownloads = b.extraDownloads;
        this.lastCloudQuota = b.lastCloudQuota;
        this.lastCloudUsedSize = b.lastCloudUsedSize;
        this.ghostSpaceReleaseInfo = Collections.unmodifiableNavigableMap(b.ghostSpaceReleaseInfo);
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getStorageQuota() {
        return storageQuota;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getLiveSpace() {
        return liveSpace;
    }

    public long getLiveVersioningSpace() {
        return liveVersioningSpace;
    }

    public long getTrashSpace() {
        return trashSpace;
    }

    public long getTrashVersioningSpace() {
        return trashVersioningSpace;
    }

    public long getGhostSpace() {
        return ghostSpace;
    }

    public long getDownloadQuota() {
        return downloadQuota;
    }

    public long getDownloads() {
        return downloads;
    }

    public long getExtraDownloadQuota() {
        return extraDownloadQuota;
    }

    public long getExtraDownloads() {
        return extraDownloads;
    }

    public long getLastCloudQuota() {
        return lastCloudQuota;
    }

    public long getLastCloudUsedSize() {
        return lastCloudUsedSize;
    }

    public NavigableMap<Instant, Long> getGhostSpaceReleaseInfo() {
        return ghostSpaceReleaseInfo;
    }

    /**
     * True when the downloads have used the download quota and the extra download quota.
     */
    public boolean isQuotaExceeded() {
        return downloads + extraDownloads >= downloadQuota + extraDownloadQuota;
    }

    /**
     * True when reading bytes more would go past what the two download quotas have left.
     */
    public boolean wouldExceedDownloadQuota(long bytes) {
        return downloads + extraDownloads + bytes > downloadQuota + extraDownloadQuota;
    }

    /**
     * True when uploading bytes more to the last cloud would go past its usage quota.
     */
    public boolean addBytes(long bytes) {
        return lastCloudUsedSize + bytes > lastCloudQuota;
    }

    public static final class Builder {
        private long storageQuota;
        private long totalSize;
        private long liveSpace;
        private long liveVersioningSpace;
        private long trashSpace;
        private long trashVersioningSpace;
        private long ghostSpace;
        private long downloadQuota;
        private long downloads;
        private long extraDownloadQuota;
        private long extraDownloads;
        private long lastCloudQuota;
        private long lastCloudUsedSize;
        private NavigableMap<Instant, Long> ghostSpaceReleaseInfo = new TreeMap<>();

        private Builder() {
        }

        public Builder setStorageQuota(long storageQuota) {
            this.storageQuota = storageQuota;
            return this;
        }

        public Builder setTotalSize(long totalSize) {
            this.totalSize = totalSize;
            return this;
        }

        public Builder setLiveSpace(long liveSpace) {
            this.liveSpace = liveSpace;
            return this;
        }

        public Builder setLiveVersioningSpace(long liveVersioningSpace) {
            this.liveVersioningSpace = liveVersioningSpace;
            return this;
        }

        public Builder setTrashSpace(long trashSpace) {
            this.trashSpace = trashSpace;
            return this;
        }

        public Builder setTrashVersioningSpace(long trashVersioningSpace) {
            this.trashVersioningSpace = trashVersioningSpace;
            return this;
        }

        public Builder setGhostSpace(long ghostSpace) {
            this.ghostSpace = ghostSpace;
            return this;
        }

        public Builder setDownloadQuota(long downloadQuota) {
            this.downloadQuota = downloadQuota;
            return this;
        }

        public Builder setDownloads(long downloads) {
            this.downloads = downloads;
            return this;
        }

        public Builder setExtraDownloadQuota(long extraDownloadQuota) {
            this.extraDownloadQuota = extraDownloadQuota;
            return this;
        }

        public Builder setExtraDownloads(long extraDownloads) {
            this.extraDownloads = extraDownloads;
            return this;
        }

        public Builder setLastCloudQuota(long lastCloudQuota) {
            this.lastCloudQuota = lastCloudQuota;
            return this;
        }

        public Builder setLastCloudUsedSize(long lastCloudUsedSize) {
            this.lastCloudUsedSize = lastCloudUsedSize;
            return this;
        }

        public Builder setGhostSpaceReleaseInfo(NavigableMap<Instant, Long> ghostSpaceReleaseInfo) {
            this.ghostSpaceReleaseInfo = ghostSpaceReleaseInfo;
            return this;
        }

        public VolumeAnalytics build() {
            return new VolumeAnalytics(this);
        }
    }
}
