/*
 * Immutable description of one object to store, with its key, size, local path and upload mode.
 * For an aggregated block, the name and size come from the version id parsed out of the
 * aggregation key.
 */
package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.BlockMetadata;
import io.zalnetia.objectStorage.client.UploadMode;

import java.util.Objects;

public class StorageKey {
  private final String path;
  private final boolean encoded;
  private final String name;
  private final long size;
  private final short type;
  private final UploadMode uploadMode;

  public StorageKey(String name, String path, BlockMetadata blockMetadata, UploadMode uploadMode) {
    this.path = path;

    // No aggregation key means a plain block: the name, size and type come straight from the block
    // metadata.
    String aggregationKey = blockMetadata.getAggregationKey();
    if (aggregationKey == null) {
      this.name = name;
      this.size = blockMetadata.getSize();
      this.encoded = false;
      this.type = blockMetadata.getType();
    } else {
      // For an aggregated block, the name and size are both taken from the parsed version id, and
      // the type is fixed at 0, which getKey does not use for encoded keys.
      BlockVersionId blockVersionId = BlockVersionId.parseVersionId(AggregationKey.parse(aggregationKey).getVersionId());
      this.name = blockVersionId.toVersionKey();
      this.size = blockVersionId.getVersion();
      this.encoded = true;
      this.type = 0;
    }

    // Both constructors reject a null mode with an exception whose message is "uploadMode".
    this.uploadMode = Objects.requireNonNull(uploadMode, "uploadMode");
  }

  public StorageKey(String name, long size, String path, boolean encoded, short type, UploadMode uploadMode) {
    this.path = path;
    this.name = name;
    this.size = size;
    this.encoded = encoded;
    this.type = type;
    this.uploadMode = Objects.requireNonNull(uploadMode, "uploadMode");
  }

  public String getKey() {
    // The prefix is the numeric type for plain keys and "ag" for aggregated ones: type 3 with name
    // abc gives "3.abc", and an encoded key gives "ag.abc".
    if (!encoded) {
      return type + "." + name;
    } else {
      return "ag" + "." + name;
    }
  }

  public long getSize() {
    return size;
  }

  public String getPath() {
    return path;
  }

  public UploadMode getUploadMode() {
    return uploadMode;
  }
}
