package io.zalnetia;

import java.util.Objects;

import org.dratania.rocksdb.api.callbacks.CompactionFilter;

/**
 * A {@link CompactionFilter} that removes entries with zero-byte values during RocksDB
 * compaction.
 */
public class NonEmptyCompactionFilter implements CompactionFilter
{
  private final String name;

  /**
   * Constructor.
   *
   * @param name the name of this compaction filter
   */
  public NonEmptyCompactionFilter(String name)
  {
    this.name = Objects.requireNonNull(name);
  }

  @Override
  public String name()
  {
    return this.name;
  }

  @Override
  public Result filter(int level, byte[] key, byte[] value)
  {
    // Zero-length values stay on disk until a compaction reaches them. Until then, reads hide them
    // only in stores that have skipEmpty set.
    if (value.length > 0)
    {
      // key is still relevant, keep it and its value
      return Result.toKeep();
    }
    // filter it out
    return Result.toFilterOut();
  }
}
