package io.zalnetia.core.rocksdb.repository.dataDownload.job;

import io.zalnetia.core.rocksdb.repository.dataDownload.DownloadSource;

import java.util.HashSet;
import java.util.Set;

/**
 * A download of some blocks of one object that, when retried, continues with the blocks not yet
 * done.
 */
public record ResumableDownloadJob(DownloadSource source, String name, String path, int attempts, Set<Short> blockIds,
        Set<Short> doneBlockIds) implements DownloadJob {

    public ResumableDownloadJob {
        blockIds = Set.copyOf(blockIds);
        doneBlockIds = Set.copyOf(doneBlockIds);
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

    /** The blocks still to fetch. */
    public Set<Short> getRemainingBlockIds() {
        Set<Short> remaining = new HashSet<>(blockIds);
        remaining.removeAll(doneBlockIds);
        return remaining;
    }
}
