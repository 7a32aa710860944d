/*
 * Sealed download job contract, permitting only SimpleDownloadJob and ResumableDownloadJob,
 * exposing source, name, path, attempt count and short block ids.
 */
package io.zalnetia.core.rocksdb.repository.dataDownload.job;

import io.zalnetia.core.rocksdb.repository.dataDownload.DownloadSource;

import java.util.Set;

public sealed interface DownloadJob permits SimpleDownloadJob, ResumableDownloadJob {
    DownloadSource getSource();
    String getName();
    String getPath();

    int getAttempts();
    Set<Short> getBlockIds();
}
