package io.zalnetia;

/**
 * Live state of one object download into the cache, read under the download lock to report its
 * progress. The downloader updates it as bytes and files arrive.
 */
public class DownloadState {
    private final String targetPath;
    private volatile boolean running = true;
    private volatile boolean started;
    private volatile long downloadedBytes;
    private volatile long totalBytes;
    private volatile long downloadedFiles;
    private volatile long totalFiles;
    private volatile boolean folder;
    private volatile String error;

    public DownloadState(String targetPath) {
        this.targetPath = targetPath;
    }

    /**
     * Called once the totals are known and the first bytes are requested; a folder's totals are
     * those of the files under it.
     */
    public synchronized void start(long totalBytes, long totalFiles, boolean folder) {
        this.totalBytes = totalBytes;
        this.totalFiles = totalFiles;
        this.folder = folder;
        this.started = true;
    }

    public synchronized void addDownloadedBytes(long bytes) {
        downloadedBytes += bytes;
    }

    public synchronized void fileDone() {
        downloadedFiles++;
    }

    /**
     * Ends the download; a null error means it completed.
     */
    public void finish(String error) {
        this.error = error;
        this.running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFolder() {
        return folder;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getDownloadedFiles() {
        return downloadedFiles;
    }

    public long getTotalFiles() {
        return totalFiles;
    }

    public String getError() {
        return error;
    }

    public String getTargetPath() {
        return targetPath;
    }
}
