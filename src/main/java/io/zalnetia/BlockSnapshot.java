package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;

import java.util.Map;

/**
 * The indexed blocks of a cache file, by version, and whether any version was left out because
 * the sequence tracker's history does not hold it.
 */
public record BlockSnapshot(Map<Integer, BlockMetadata> blocks, boolean hasMissing) {
}
