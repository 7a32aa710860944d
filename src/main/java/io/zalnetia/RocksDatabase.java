package io.zalnetia;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.function.ToLongFunction;

import org.dratania.rocksdb.api.AbstractImmutableNativeReference;
import org.dratania.rocksdb.api.ColumnFamilyHandle;
import org.dratania.rocksdb.api.Options;
import org.dratania.rocksdb.api.RocksDB;
import org.dratania.rocksdb.api.RocksDBException;
import org.dratania.rocksdb.api.RocksIterator;
import org.dratania.rocksdb.api.WriteBatch;
import org.dratania.rocksdb.api.callbacks.ColumnFamilyOptionsProvider;

/**
 * A multi-column-family RocksDB database with typed access via {@link TypedStore}, {@link MergeStore}, and
 * {@link SequenceStore}.
 *
 * <p>RocksDatabase is constructed via {@link Builder}. Each column family has its own
 * {@link Options}, allowing per-family tuning (e.g. different merge operators).
 */
public class RocksDatabase
    implements AutoCloseable
{
  private final RocksDB db;
  private final List<Options> options;

  private RocksDatabase(final RocksDB db,
                        final List<Options> options)
  {
    this.db = Objects.requireNonNull(db);
    // List.copyOf makes an immutable copy and rejects null elements. The close order later follows
    // this list.
    this.options = List.copyOf(options);
  }

  /**
   * Opens a column family keyed by {@code long} positions and deserialises values as {@code V} via Jackson.
   *
   * @param name the column family name
   * @param clz the value class
   * @param <V> the value type
   * @return a {@code TypedStore<Long, V>}
   */
  public <V> TypedStore<Long, V> openLongKeyStore(final String name,
                                                    final Class<V> clz)
  {
    // With big-endian long keys, byte order matches numeric order only for non-negative values.
    return openStore(name, Codec.bigEndianLong(), Codec.json(clz));
  }

  /**
   * Opens a column family keyed by {@code long} positions and deserialises values as {@code V} via a Jackson
   * {@link TypeReference}. Use when {@code V} is a generic type that cannot be expressed as a {@link Class}.
   *
   * @param name the column family name
   * @param reference the Jackson type reference for {@code V}
   * @param <V> the value type
   * @return a {@code TypedStore<Long, V>}
   */
  public <V> TypedStore<Long, V> openLongKeyStoreWithType(final String name,
                                                            final TypeReference<V> reference)
  {
    return openStore(name, Codec.bigEndianLong(), Codec.jsonReference(reference));
  }

  /**
   * Opens a column family keyed by {@code String} and deserialises values as {@code V} via Jackson.
   *
   * @param name the column family name
   * @param clz the value class
   * @param <V> the value type
   * @return a {@code TypedStore<String, V>}
   */
  public <V> TypedStore<String, V> openStringKeyStore(final String name,
                                                        final Class<V> clz)
  {
    return openStore(name, Codec.utf8(), Codec.json(clz));
  }

  /**
   * Opens a column family keyed by {@code String} and deserialises values as {@code V} via a Jackson
   * {@link TypeReference}. Use when {@code V} is a generic type.
   *
   * @param name the column family name
   * @param reference the Jackson type reference for {@code V}
   * @param <V> the value type
   * @return a {@code TypedStore<String, V>}
   */
  public <V> TypedStore<String, V> openStringKeyStoreWithType(final String name,
                                                                final TypeReference<V> reference)
  {
    return openStore(name, Codec.utf8(), Codec.jsonReference(reference));
  }

  /**
   * Opens a column family with both keys and values encoded as {@code String}s.
   *
   * @param name the column family name
   * @return a {@code TypedStore<String, String>}
   */
  public TypedStore<String, String> openStringStore(final String name)
  {
    return openStore(name, Codec.utf8(), Codec.utf8());
  }

  /**
   * Opens a column family keyed by {@code long} and storing {@code String} values.
   *
   * @param name the column family name
   * @return a {@code TypedStore<Long, String>}
   */
  public TypedStore<Long, String> openLongKeyStringValueStore(final String name)
  {
    return openStore(name, Codec.bigEndianLong(), Codec.utf8());
  }

  /**
   * Opens a column family with both keys and values encoded as {@code long}s.
   *
   * @param name the column family name
   * @return a {@code TypedStore<Long, Long>}
   */
  public TypedStore<Long, Long> openLongStore(final String name)
  {
    return openStore(name, Codec.bigEndianLong(), Codec.bigEndianLong());
  }


  /**
   * Opens a column family with explicit key and value {@link Codec}s.
   *
   * @param name the column family name (must have been declared in the builder)
   * @param keySerde the codec for keys
   * @param valueSerde the codec for values
   * @param <K> key type
   * @param <V> value type
   * @return a {@code TypedStore<K, V>}
   */
  public <K, V> TypedStore<K, V> openStore(final String name,
                                            final Codec<K> keySerde,
                                            final Codec<V> valueSerde)
  {
    final ColumnFamilyHandle columnFamily = this.db.getColumnFamily(name);
    // Stores opened here never set skipEmpty, so zero-length values are visible to every read.
    return new TypedStore<>(this, name, columnFamily, false, keySerde, valueSerde);
  }

  /**
   * Opens a column family configured with a merge operator via a {@link StoreSchema}.
   *
   * @param name the column family name (must have a merge operator in its {@link Options})
   * @param schema the schema carrying the codecs
   * @param <K> key type
   * @param <V> managed value type
   * @param <O> operand type
   * @return a {@code MergeStore<K, V, O>}
   */
  public <K, V, O> MergeStore<K, V, O> openMergeStore(final String name,
                                                        final StoreSchema<K, V, O> schema)
  {
    final ColumnFamilyHandle columnFamily = this.db.getColumnFamily(name);
    return new MergeStore<>(this, name, columnFamily, schema);
  }

  /**
   * Opens a {@link SequenceStore} keyed by {@code long} positions, using {@code valueSerde} for values.
   *
   * <p>On open, the store's internal counter is seeded from the highest key currently in the store so that next-key
   * generation does not produce collisions on restart.
   *
   * @param name the column family name
   * @param valueSerde the codec for values
   * @param <V> value type
   * @return a {@code SequenceStore<Long, V>}
   */
  public <V> SequenceStore<Long, V> openSequenceStore(final String name,
                                                        final Codec<V> valueSerde)
  {
    final ColumnFamilyHandle columnFamily = this.db.getColumnFamily(name);
    // Long::valueOf turns the sequence number into the key and Long::longValue turns it back, so
    // seeding and allocation use the same scale.
    return new SequenceStore<>(this, name, columnFamily, Codec.bigEndianLong(), valueSerde, Long::valueOf, Long::longValue);
  }

  /**
   * Opens a {@link SequenceStore} keyed by zero-padded 19-digit decimal {@code String}s (e.g. {@code "0000000000000000001"}),
   * using {@code valueSerde} for values.
   *
   * <p>The 19-digit width matches the maximum number of decimal digits in a positive {@code long}, so string
   * comparison matches numeric ordering for all reachable key values.
   *
   * <p>On open, the store's internal counter is seeded from the highest key currently in the store.
   *
   * @param name the column family name
   * @param valueSerde the codec for values
   * @param <V> value type
   * @return a {@code SequenceStore<String, V>}
   */
  public <V> SequenceStore<String, V> openStringSequenceStore(final String name, final Codec<V> valueSerde)
  {
    final ColumnFamilyHandle columnFamily = this.db.getColumnFamily(name);
    // For example, 42 formats as "0000000000000000042". If the last stored key is not a decimal
    // number, Long.parseLong throws NumberFormatException while the store is opening.
    return new SequenceStore<>(this, name, columnFamily, Codec.utf8(), valueSerde, i -> "%019d".formatted(i), Long::parseLong);
  }

  /**
   * Opens a {@link SequenceStore} with explicit key and value {@link Codec}s and a custom key-mapping function.
   *
   * @param name the column family name
   * @param keySerde codec for keys
   * @param valueSerde codec for values
   * @param nextKeyMapper maps the next sequence number to a key of type {@code K}
   * @param toLong function to extract a numeric position from an existing key (for counter seeding)
   * @param <K> key type
   * @param <V> value type
   * @return a {@code SequenceStore<K, V>}
   */
  public <K, V> SequenceStore<K, V> openSequenceStoreWithMapper(final String name,
                                                                  final Codec<K> keySerde,
                                                                  final Codec<V> valueSerde,
                                                                  final LongFunction<K> nextKeyMapper,
                                                                  final ToLongFunction<K> toLong)
  {
    final ColumnFamilyHandle columnFamily = this.db.getColumnFamily(name);
    return new SequenceStore<>(this, name, columnFamily, keySerde, valueSerde, nextKeyMapper, toLong);
  }


  /**
   * Returns {@code true} if a column family with the given name exists.
   *
   * @param name the column family name
   * @return whether the family exists
   */
  public boolean hasColumnFamily(final String name)
  {
    return this.db.containsColumnFamily(name);
  }

  /**
   * Returns the names of all column families in this database.
   *
   * @return set of column family names
   */
  public Set<String> columnFamilyNames()
  {
    return this.db.getAllColumnFamilyNames();
  }

  /**
   * Drops (deletes) a column family from the database. No-op if the family does not exist.
   *
   * @param name the column family name
   * @throws RocksDBException if RocksDB reports an error
   */
  public void dropColumnFamily(final String name)
      throws RocksDBException
  {
    // A missing family is skipped, so calling this again after a drop does nothing.
    if (this.db.containsColumnFamily(name))
    {
      this.db.dropColumnFamily(name);
    }
  }

  /**
   * Iterates the entire column family and returns the number of entries. The iterator is opened and closed within this
   * method.
   *
   * @param name the column family name
   * @return total entry count
   */
  public long countEntries(final String name)
  {
    // This is a full scan, linear in the number of entries. It counts raw entries, including those
    // with zero-length values.
    try (final RocksIterator itr = newIterator(this.db.getColumnFamily(name)))
    {
      long count = 0;
      // A new iterator has no position until it is seeked.
      itr.seekToFirst();
      while (itr.isValid())
      {
        // The count throws on overflow instead of wrapping.
        count = Math.incrementExact(count);
        itr.next();
      }
      return count;
    }
  }


  /**
   * Starts a new {@link BatchWriter} for applying multi-key operations.
   *
   * @return a new {@link BatchWriter}
   */
  public BatchWriter newBatch()
  {
    return new BatchWriter(this);
  }


  /** Package-private accessor. */
  boolean keyMayExist(final ColumnFamilyHandle columnFamily, final byte[] key)
      throws RocksDBException
  {
    return this.db.keyMayExist(columnFamily, key);
  }

  /** Package-private accessor. */
  byte[] get(final ColumnFamilyHandle columnFamily,
             final byte[] key)
      throws RocksDBException
  {
    return this.db.get(columnFamily, key);
  }

  /** Package-private accessor. */
  void put(final ColumnFamilyHandle columnFamily,
           final byte[] key,
           final byte[] value)
      throws RocksDBException
  {
    this.db.put(columnFamily, key, value);
  }

  /** Package-private accessor. */
  void merge(final ColumnFamilyHandle columnFamily, final byte[] key, final byte[] value) throws RocksDBException
  {
    this.db.merge(columnFamily, key, value);
  }

  /** Package-private accessor. */
  void delete(final ColumnFamilyHandle columnFamily,
              final byte[] key)
      throws RocksDBException
  {
    this.db.delete(columnFamily, key);
  }

  /** Package-private accessor; empty batches are not written. */
  void write(final WriteBatch batch)
      throws RocksDBException
  {
    // An empty batch is dropped without calling RocksDB.
    if (batch.count() > 0)
    {
      this.db.writeBatch(batch);
    }
  }

  /** Package-private accessor. */
  WriteBatch createWriteBatch()
  {
    return this.db.newWriteBatch();
  }

  /** Package-private accessor. */
  RocksIterator newIterator(final ColumnFamilyHandle columnFamily)
  {
    return this.db.newIterator(columnFamily);
  }

  /** Package-private accessor. */
  void compactRange(final ColumnFamilyHandle columnFamily,
                    final byte[] start,
                    final byte[] end)
  {
    this.db.compactRange(columnFamily, start, end);
  }


  /**
   * Returns {@code true} if the underlying RocksDB instance still owns its native handle.
   *
   * @return whether the database is open
   */
  public boolean isOpen()
  {
    return this.db.isOwningHandle();
  }

  @Override
  public void close()
  {
    // The database is closed before its options because the options must outlive the instance that
    // uses them.
    this.db.close();
    this.options.forEach(AbstractImmutableNativeReference::close);
  }


  /**
   * Fluent builder for {@link RocksDatabase}.
   *
   * <p>Column families not explicitly configured with a per-family {@link Options} use the default options provided
   * via {@link #setDefaultOptions(Options)}.
   *
   * <p>Example:
   * <pre>{@code
   * RocksDatabase db = new RocksDatabase.Builder("/data/db", dbOptions)
   *     .addColumnFamilyOptions("objects", RocksOptionsFactory.createDefaultOptions())
   *     .setDefaultOptions(RocksOptionsFactory.createDefaultOptions())
   *     .build();
   * }</pre>
   */
  public static class Builder
  {
    private final String name;
    private final Options dbOptions;
    private final Map<String, Options> columnFamilyOptions;
    private Options defaultOptions;

    /**
     * Creates a builder for the database at the given filesystem path.
     *
     * @param name filesystem path to the database directory
     * @param dbOptions database-level RocksDB options
     */
    public Builder(final String name,
                   final Options dbOptions)
    {
      this.name = Objects.requireNonNull(name);
      this.dbOptions = Objects.requireNonNull(dbOptions);
      this.columnFamilyOptions = new HashMap<>();
      // Without setDefaultOptions, a null default is passed to
      // ColumnFamilyOptionsProvider.fromMap.
      this.defaultOptions = null;
    }

    /**
     * Sets the fallback {@link Options} used for column families not individually configured.
     *
     * @param options default options for undeclared families
     * @return this builder
     */
    public Builder setDefaultOptions(final Options options)
    {
      this.defaultOptions = Objects.requireNonNull(options);
      return this;
    }

    /**
     * Registers a column family and its options.
     *
     * @param name the column family name
     * @param options RocksDB options for this family
     * @return this builder
     */
    public Builder addColumnFamilyOptions(final String name,
                                          final Options options)
    {
      // Registering a name a second time replaces the options stored for that name.
      this.columnFamilyOptions.put(Objects.requireNonNull(name), Objects.requireNonNull(options));
      return this;
    }

    /**
     * Opens the database and returns the resulting {@link RocksDatabase} instance.
     *
     * @return the open database
     * @throws RocksDBException if RocksDB reports an error during open
     */
    public RocksDatabase build()
        throws RocksDBException
    {
      final RocksDB db = RocksDB.open(
          this.dbOptions,
          this.name,
          ColumnFamilyOptionsProvider.fromMap(this.columnFamilyOptions, this.defaultOptions)
      );

      // Every collected Options object is closed by RocksDatabase.close, so the database takes
      // ownership of them.
      final List<Options> allOptions = collectOptions();
      return new RocksDatabase(db, allOptions);
    }

    /** Collects all {@link Options} instances to be closed when the database is closed. */
    private List<Options> collectOptions()
    {
      final List<Options> result = new ArrayList<>();
      result.add(this.dbOptions);
      result.addAll(this.columnFamilyOptions.values());
      if (this.defaultOptions != null)
      {
        // The default options are included only when they were set.
        result.add(this.defaultOptions);
      }
      return result;
    }
  }
}
