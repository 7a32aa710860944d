package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;

import java.time.Instant;

/**
 * One version of a file as a version listing shows it: path, owner, size, the time it went to
 * the trash (0 when it did not) and when it will be purged from there (null when not trashed).
 */
public record TrackedEntry(String path, FileVersion.RequestOwner owner, long size, long trashTime, Instant deletedPast) {
}
