/*
 * Snapshot of a download: whether it finished, bytes done out of total bytes, an optional error,
 * the path, a start and an end offset, and file counts done out of total. Every field is final, so
 * a newer state is a new instance. Merging is refused, and mergeFrom copies only the timestamp.
 * The two constructors set the same fields and differ only in whether the numeric timestamp is
 * restored or left at 0.
 */
package io.zalnetia.core.rocksdb.repository.userActions.progress;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class DownloadObjectProgress extends UserActionProgress<DownloadObjectProgress>
{
    private final boolean finished;
    private final long bytesDownloaded;
    private final long totalBytes;
    /**
     * Null when the download has no error, and the base class's getErrorMessage then returns null
     * as well.
     */
    private final UserActionError error;
    private final String path;
    /**
     * The offsets are stored as given. Nothing here checks that start is at most end, or that
     * either one lies within totalBytes.
     */
    private final long startOffset;
    private final long endOffset;
    private final boolean folder;
    /**
     * The file counts are stored for any download. Nothing here forces them to 0 when folder is
     * false.
     */
    private final long downloadedFiles;
    private final long totalFiles;

    /**
     * Keys "0", "s" and "e" match the base class getters. Keys "1" to "9" must match the getters
     * below so that a round trip restores each field.
     */
    @JsonCreator
    public DownloadObjectProgress(@JsonProperty("0") String name,
                                  @JsonProperty("s") long timestamp,
                                  @JsonProperty("1") boolean finished,
                                  @JsonProperty("2") long bytesDownloaded,
                                  @JsonProperty("3") long totalBytes,
                                  @JsonProperty("e") UserActionError error,
                                  @JsonProperty("4") String path,
                                  @JsonProperty("5") long startOffset,
                                  @JsonProperty("6") long endOffset,
                                  @JsonProperty("7") boolean folder,
                                  @JsonProperty("8") long downloadedFiles,
                                  @JsonProperty("9") long totalFiles)
    {
        // Restores the stored epoch-millisecond timestamp, while the base constructor still sets
        // timestampText from the current time.
        super(name, timestamp);
        this.finished = finished;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytes = totalBytes;
        this.error = error;
        this.path = path;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.folder = folder;
        this.downloadedFiles = downloadedFiles;
        this.totalFiles = totalFiles;
    }

    public DownloadObjectProgress(String name, boolean finished, long bytesDownloaded, long totalBytes, UserActionError error, String path, long startOffset, long endOffset, boolean folder, long downloadedFiles, long totalFiles)
    {
        // The base constructor leaves the numeric timestamp at 0 and sets only the text stamp from
        // the current time.
        super(name);
        this.finished = finished;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytes = totalBytes;
        this.error = error;
        this.path = path;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.folder = folder;
        this.downloadedFiles = downloadedFiles;
        this.totalFiles = totalFiles;
    }

    @Override
    public UserActionProgressType getType()
    {
        return UserActionProgressType.DOWNLOAD_OBJECT;
    }

    @Override
    public UserActionError getError()
    {
        // Written under "e" through the base class's annotated abstract getter, and read back by
        // the creator's "e" parameter.
        return error;
    }

    @JsonProperty("1")
    public boolean isFinished()
    {
        return finished;
    }

    @JsonProperty("2")
    public long getBytesDownloaded()
    {
        return bytesDownloaded;
    }

    @JsonProperty("3")
    public long getTotalBytes()
    {
        return totalBytes;
    }

    @JsonProperty("4")
    public String getPath()
    {
        return path;
    }

    @JsonProperty("5")
    public long getStartOffset()
    {
        return startOffset;
    }

    @JsonProperty("6")
    public long getEndOffset()
    {
        return endOffset;
    }

    /** A folder download counts the files under it. */
    @JsonProperty("7")
    public boolean isFolder()
    {
        return folder;
    }

    @JsonProperty("8")
    public long getDownloadedFiles()
    {
        return downloadedFiles;
    }

    @JsonProperty("9")
    public long getTotalFiles()
    {
        return totalFiles;
    }

    @Override
    public boolean canMergeFrom(DownloadObjectProgress other)
    {
        // No two download snapshots merge: every pair gives false.
        return false;
    }

    @Override
    public boolean mergeFrom(DownloadObjectProgress other)
    {
        // The fields are final, so the timestamp is all that can be taken from the other entry.
        setTimestampMillis(other.getTimestampMillis());
        return false;
    }
}
