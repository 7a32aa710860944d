package io.zalnetia.core.rocksdb.repository.dataDownload.job;

import io.zalnetia.core.rocksdb.repository.dataDownload.DownloadSource;

import java.util.Set;

/**
 * A download of some blocks of one object that starts over when it is retried.
 */
public record SimpleDownloadJob(DownloadSource source, String name, String path, int attempts, Set<Short> blockIds)
        implements DownloadJob {

    public SimpleDownloadJob {
        blockIds = Set.copyOf(blockIds);
    }

    @Override
    public DownloadSource getSource() {
        return source;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public int getAttempts() {
        return attempts;
    }

    @Override
    public Set<Short> getBlockIds() {
        return blockIds;
    }
}
