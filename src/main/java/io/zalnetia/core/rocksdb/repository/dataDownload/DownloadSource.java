/*
 * Names the origin of a download, prefetch or action, and prints as its lowercase description, for
 * example ACTION as "action".
 */
package io.zalnetia.core.rocksdb.repository.dataDownload;

import java.util.Objects;

public enum DownloadSource {
    PREFETCH("prefetch"),
    ACTION("action");

    private final String description;

    private DownloadSource(final String description) {
        this.description = Objects.requireNonNull(description);
    }

    @Override
    public String toString() {
        return description;
    }
}
