/*
 * Builds RocksDB Options for two setups. createOptionsBuilder yields WAL and info-log limits, an 8
 * MiB block cache and create-if-missing. createOptionsBuilderWithCache yields a Bloom filter and
 * level-style compaction, with the cache optional; the default and merge variants build on it.
 * Methods returning a Builder let callers add settings before build.
 */
package io.zalnetia;

import io.zalnetia.common.AppDirs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dratania.rocksdb.api.BlockBasedTableOptions;
import org.dratania.rocksdb.api.BloomFilter;
import org.dratania.rocksdb.api.Options;
import org.dratania.rocksdb.api.callbacks.MergeOperator;

public class RocksOptionsFactory
{
  /**
   * Creates the native library directory and makes it available to the JNR-based RocksDB API on class init.
   */
  static
  {
    // Runs once at class initialisation, before any Options are created, so the library path
    // property is set for the RocksDB binding. An IOException becomes UncheckedIOException, which
    // fails class initialisation.
    try
    {
      final Path rocksdbLibDir = AppDirs.getLibDir();
      Files.createDirectories(rocksdbLibDir);
      System.setProperty("jnr-rocksdb.lib.path.dir", rocksdbLibDir.toString());
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * These sizes are multiplied as int before widening: 1024*1024*512 = 536,870,912 bytes (512 MiB)
   * fits, but a product above Integer.MAX_VALUE would overflow before assignment.
   */
  private static final long MAX_TOTAL_WAL_SIZE = 1024 * 1024 * 512;
  private static final int KEEP_LOG_FILE_NUM = 1;
  private static final int MAX_LOG_FILE_SIZE = 1024 * 1024;
  private static final long MAX_BYTES_FOR_LEVEL_BASE = 1024 * 1024 * 256;
  private static final int BLOOM_BITS_PER_KEY = 10;
  private static final long BLOCK_CACHE_SIZE = 1024 * 1024 * 8;

  public static Options createOptions()
  {
    return createOptionsBuilder().build();
  }

  public static Options.Builder createOptionsBuilder()
  {
    return
      new Options.Builder()
        .setMaxTotalWalSize(MAX_TOTAL_WAL_SIZE)
        .setKeepLogFileNum(KEEP_LOG_FILE_NUM)
        .setMaxLogFileSize(MAX_LOG_FILE_SIZE)
        .setTableFormatOptions(
          new BlockBasedTableOptions.Builder().
            setLRUBlockCacheCapacity(BLOCK_CACHE_SIZE).
            build()
        ).
        setCreateIfMissing(true);
  }

  public static Options createDefaultOptions()
  {
    return createDefaultOptionsBuilder().build();
  }

  public static Options createOptionsWithCache(boolean withCache)
  {
    return createOptionsBuilderWithCache(withCache).build();
  }

  public static Options.Builder createDefaultOptionsBuilder()
  {
    return createOptionsBuilderWithCache(false);
  }

  public static Options.Builder createOptionsBuilderWithCache(boolean withCache)
  {
    final BlockBasedTableOptions.Builder tableOptionsBuilder =
      new BlockBasedTableOptions.Builder()
        .setFilterPolicy(new BloomFilter(BLOOM_BITS_PER_KEY));

    // The Bloom filter (10 bits per key) is always set, but the 8 MiB LRU block cache is added
    // only when withCache is true, so createDefaultOptionsBuilder gets none.
    if (withCache)
    {
      tableOptionsBuilder.setLRUBlockCacheCapacity(BLOCK_CACHE_SIZE);
    }

    // The level base is capped at 268,435,456 bytes (256 MiB), and parallelism follows the
    // processor count of the running machine.
    return
      new Options.Builder()
        .optimizeLevelStyleCompaction()
        .setIncreaseParallelism(Runtime.getRuntime().availableProcessors())
        .setMaxBytesForLevelBase(MAX_BYTES_FOR_LEVEL_BASE)
        .setTableFormatOptions(tableOptionsBuilder.build());
  }

  public static Options createMergeOptions(MergeOperator mergeOperator)
  {
    return createMergeOptionsBuilder(mergeOperator).build();
  }

  public static Options createMergeOptionsWithCache(MergeOperator mergeOperator, boolean withCache)
  {
    return createMergeOptionsBuilderWithCache(mergeOperator, withCache).build();
  }

  public static Options.Builder createMergeOptionsBuilder(MergeOperator mergeOperator)
  {
    // Merge options are the default options plus the operator, so they carry no block cache.
    return createDefaultOptionsBuilder()
      .setMergeOperator(mergeOperator);
  }

  public static Options.Builder createMergeOptionsBuilderWithCache(MergeOperator mergeOperator, boolean withCache)
  {
    return createOptionsBuilderWithCache(withCache)
      .setMergeOperator(mergeOperator);
  }

}
