package io.zalnetia;

import java.util.Map;
import java.util.Objects;

import io.zalnetia.AbstractRocksIterator.SeekBound;

import org.dratania.rocksdb.api.ColumnFamilyHandle;
import org.dratania.rocksdb.api.RocksDBException;
import org.dratania.rocksdb.api.WriteBatch;

/**
 * A type-aware view over a RocksDB column family.
 *
 * <p>A {@code TypedStore} wraps a raw {@link ColumnFamilyHandle} and adds:
 * serialise/deserialise via {@link Codec}; key, value and entry iterators; direct single-operation
 * helpers ({@link #get}, {@link #put}, {@link #remove}); and {@link BatchWriter.BatchOperation} factories for use with
 * {@link RocksDatabase#newBatch()}.
 *
 * <p>Instances are obtained through {@link RocksDatabase} open methods.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class TypedStore<K, V>
{
  /** The database that owns this store's column family. */
  protected final RocksDatabase database;

  /** The column family handle backing this store. */
  protected final ColumnFamilyHandle columnFamily;

  /** Codec used to serialise and deserialise keys. */
  protected final Codec<K> keySerde;

  /** Codec used to serialise and deserialise values. */
  protected final Codec<V> valueSerde;

  private final String name;

  /**
   * When {@code true}, entries whose serialised value is a zero-length byte array are treated as absent by all read
   * methods in this store.
   */
  private final boolean skipEmpty;

  /**
   * Package-private constructor; instances are created by {@link RocksDatabase}.
   *
   * @param database the owning database
   * @param name the column family name
   * @param columnFamily the column family handle
   * @param skipEmpty when {@code true}, treat zero-byte values as absent
   * @param keySerde codec for keys
   * @param valueSerde codec for values
   */
  TypedStore(final RocksDatabase database,
             final String name,
             final ColumnFamilyHandle columnFamily,
             final boolean skipEmpty,
             final Codec<K> keySerde,
             final Codec<V> valueSerde)
  {
    // Null arguments fail here rather than on the first read or write.
    this.database = Objects.requireNonNull(database);
    this.columnFamily = Objects.requireNonNull(columnFamily);
    this.keySerde = Objects.requireNonNull(keySerde);
    this.valueSerde = Objects.requireNonNull(valueSerde);
    this.name = Objects.requireNonNull(name);
    this.skipEmpty = skipEmpty;
  }


  /**
   * Returns this store's column family name.
   *
   * @return name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns {@code true} if a mapping exists for {@code key}. Uses RocksDB's fast existence check before
   * performing a full read.
   *
   * @param key the key
   * @return {@code true} if the key is present (and non-empty when {@code skipEmpty} is set)
   */
  public boolean containsKey(final K key)
  {
    try
    {
      // A false answer from keyMayExist ends the lookup. A true answer can be a false positive, so
      // the value is still read below.
      final byte[] serializedKey = this.keySerde.serialise(key);
      if (!this.database.keyMayExist(this.columnFamily, serializedKey))
      {
        return false;
      }

      final byte[] existing = this.database.get(this.columnFamily, serializedKey);
      // A missing value is always absent. With skipEmpty set, a zero-length value is also absent,
      // the same rule get applies.
      return existing != null && !(this.skipEmpty && existing.length == 0);
    }
    catch (RocksDBException e)
    {
      // RocksDBException is checked. It is wrapped so that callers of this typed API need not
      // declare it, and the cause is kept.
      throw new RuntimeException(e);
    }
  }

  /**
   * Retrieves and deserialises the value associated with {@code key}.
   *
   * <p>If the retrieved value implements {@link KeyBearing}, its {@link KeyBearing#setKey} method is called with
   * {@code key} before returning so callers can access the key without a separate lookup.
   *
   * @param key the key to look up
   * @return the deserialised value, or {@code null} if no entry exists (or, when {@code skipEmpty} is set, if the
   * stored value is empty)
   */
  public V get(final K key)
  {
    try
    {
      final byte[] result = this.database.get(this.columnFamily, this.keySerde.serialise(key));
      // This is the same absence rule as containsKey, so the two methods agree on whether a key
      // exists.
      if (result == null || (this.skipEmpty && result.length == 0))
      {
        return null;
      }

      // Runs on every value found. Values that are not KeyBearing come back unchanged.
      return attachKey(this.valueSerde.deserialise(result), key);
    }
    catch (RocksDBException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Serialises and stores the mapping {@code key → value}. If {@code key} is already present its value is overwritten.
   *
   * @param key the key
   * @param value the value
   */
  public void put(final K key, final V value)
  {
    try
    {
      final byte[] serializedKey = this.keySerde.serialise(key);
      // When skipEmpty is set and the value serialises to zero bytes, every read method treats the
      // key as absent.
      this.database.put(this.columnFamily, serializedKey, this.valueSerde.serialise(value));
    }
    catch (RocksDBException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Removes the mapping for the given key.
   *
   * @param key the key to remove
   */
  public void remove(final K key)
  {
    try
    {
      final byte[] serializedKey = this.keySerde.serialise(key);
      // Deleting a key that is not present is not an error in RocksDB.
      this.database.delete(this.columnFamily, serializedKey);
    }
    catch (RocksDBException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns a {@link BatchWriter.BatchOperation} that puts {@code value} under {@code key}.
   *
   * @param key the key
   * @param value the value
   * @return an operation that will write {@code key → value} when the batch is committed
   */
  public BatchWriter.BatchOperation putOperation(final K key, final V value)
  {
    // Serialisation happens when the operation is built, not at commit. A codec failure is
    // therefore thrown here, before anything is added to a batch.
    final byte[] serializedKey = this.keySerde.serialise(key);
    final byte[] serializedValue = this.valueSerde.serialise(value);
    return new PutOperation(this.columnFamily, serializedKey, serializedValue);
  }

  /**
   * Returns a {@link BatchWriter.BatchOperation} that deletes the entry for {@code key}.
   *
   * @param key the key to delete
   * @return a delete operation for {@code key}
   */
  public BatchWriter.BatchOperation deleteOperation(final K key)
  {
    final byte[] serializedKey = this.keySerde.serialise(key);
    return new DeleteOperation(this.columnFamily, serializedKey);
  }

  /**
   * Returns an ascending key iterator over all entries.
   *
   * @return a {@link RocksKeyIterator}
   */
  public RocksKeyIterator<K> keyIterator()
  {
    // A null seek bound means iteration covers the whole column family.
    return newKeyIterator(null, false);
  }

  /**
   * Returns an ascending key iterator starting at {@code key}.
   *
   * @param key the seek key
   * @param inclusive {@code true} to include {@code key} itself; {@code false} to start at the next key
   * @return a {@link RocksKeyIterator}
   */
  public RocksKeyIterator<K> keyIterator(final K key, final boolean inclusive)
  {
    // Seeking and ordering work on serialised key bytes as RocksDB compares them, not on K's own
    // ordering. The key codec therefore decides iteration order.
    return newKeyIterator(new SeekBound(this.keySerde.serialise(key), inclusive), false);
  }

  /**
   * Returns a descending key iterator starting from the last key.
   *
   * @return a {@link RocksKeyIterator} in reverse order
   */
  public RocksKeyIterator<K> reverseKeyIterator()
  {
    return newKeyIterator(null, true);
  }

  /**
   * Returns a descending key iterator starting at {@code key}.
   *
   * @param key the seek anchor
   * @param inclusive whether {@code key} itself is included
   * @return a reverse {@link RocksKeyIterator}
   */
  public RocksKeyIterator<K> reverseKeyIterator(final K key, final boolean inclusive)
  {
    return newKeyIterator(new SeekBound(this.keySerde.serialise(key), inclusive), true);
  }

  /**
   * Returns an ascending value iterator over all entries.
   *
   * @return a {@link RocksValueIterator}
   */
  public RocksValueIterator<V> valueIterator()
  {
    return newValueIterator(null, false);
  }

  /**
   * Returns an ascending value iterator starting at {@code key}.
   *
   * @param key the seek key
   * @param inclusive {@code true} to include {@code key}; {@code false} to start at the next key
   * @return a {@link RocksValueIterator}
   */
  public RocksValueIterator<V> valueIterator(final K key, final boolean inclusive)
  {
    return newValueIterator(new SeekBound(this.keySerde.serialise(key), inclusive), false);
  }

  /**
   * Returns a descending value iterator starting from the last entry.
   *
   * @return a reverse {@link RocksValueIterator}
   */
  public RocksValueIterator<V> reverseValueIterator()
  {
    return newValueIterator(null, true);
  }

  /**
   * Returns a descending value iterator starting at {@code key}.
   *
   * @param key the seek anchor
   * @param inclusive whether {@code key} is included
   * @return a reverse {@link RocksValueIterator}
   */
  public RocksValueIterator<V> reverseValueIterator(final K key, final boolean inclusive)
  {
    return newValueIterator(new SeekBound(this.keySerde.serialise(key), inclusive), true);
  }

  /**
   * Returns an ascending entry iterator over all entries.
   *
   * @return a {@link RocksMapIterator}
   */
  public RocksMapIterator<K, V> entryIterator()
  {
    return newEntryIterator(null, false);
  }

  /**
   * Returns an ascending entry iterator starting at {@code key}.
   *
   * @param key the seek key
   * @param inclusive {@code true} to include {@code key}; {@code false} to start at the next key
   * @return a {@link RocksMapIterator}
   */
  public RocksMapIterator<K, V> entryIterator(final K key, final boolean inclusive)
  {
    return newEntryIterator(new SeekBound(this.keySerde.serialise(key), inclusive), false);
  }

  /**
   * Returns a descending entry iterator starting from the last entry.
   *
   * @return a reverse {@link RocksMapIterator}
   */
  public RocksMapIterator<K, V> reverseEntryIterator()
  {
    return newEntryIterator(null, true);
  }

  /**
   * Returns a descending entry iterator starting at {@code key}.
   *
   * @param key the seek anchor
   * @param inclusive whether {@code key} is included
   * @return a reverse {@link RocksMapIterator}
   */
  public RocksMapIterator<K, V> reverseEntryIterator(final K key, final boolean inclusive)
  {
    return newEntryIterator(new SeekBound(this.keySerde.serialise(key), inclusive), true);
  }

  /**
   * Returns {@code true} if the key iterator yields no entries.
   *
   * @return whether the store is empty
   */
  public boolean isEmpty()
  {
    // The iterator holds a native RocksDB iterator. try-with-resources closes it even though only
    // one step is taken.
    try (final RocksKeyIterator<K> it = keyIterator())
    {
      // With skipEmpty set, a store holding only zero-length values reports empty.
      return !it.hasNext();
    }
  }

  /**
   * Returns the first (lowest) key, or {@code null} if the store is empty.
   *
   * @return the first key
   */
  public K firstKey()
  {
    try (final RocksKeyIterator<K> it = keyIterator())
    {
      return it.hasNext() ? it.next() : null;
    }
  }

  /**
   * Returns the value for the first (lowest) key, or {@code null} if the store is empty.
   *
   * @return the first value
   */
  public V firstValue()
  {
    try (final RocksValueIterator<V> it = valueIterator())
    {
      return it.hasNext() ? it.next() : null;
    }
  }

  /**
   * Returns the first (lowest) entry, or {@code null} if the store is empty.
   *
   * @return the first entry
   */
  public Map.Entry<K, V> firstEntry()
  {
    try (final RocksMapIterator<K, V> it = entryIterator())
    {
      return it.hasNext() ? it.next() : null;
    }
  }

  /**
   * Returns the last (highest) key, or {@code null} if the store is empty.
   *
   * @return the last key
   */
  public K lastKey()
  {
    // The reverse iterator starts at the highest serialised key, so "last" means last in byte
    // order.
    try (final RocksKeyIterator<K> it = reverseKeyIterator())
    {
      return it.hasNext() ? it.next() : null;
    }
  }

  /**
   * Returns the value for the last (highest) key, or {@code null} if the store is empty.
   *
   * @return the last value
   */
  public V lastValue()
  {
    try (final RocksValueIterator<V> it = reverseValueIterator())
    {
      return it.hasNext() ? it.next() : null;
    }
  }

  /**
   * Returns the last (highest) entry, or {@code null} if the store is empty.
   *
   * @return the last entry
   */
  public Map.Entry<K, V> lastEntry()
  {
    try (final RocksMapIterator<K, V> it = reverseEntryIterator())
    {
      return it.hasNext() ? it.next() : null;
    }
  }

  /**
   * Runs a RocksDB compaction over the key range between {@code start} and {@code end}.
   *
   * @param start start key; {@code null} starts from the beginning
   * @param end end key; {@code null} goes to the end
   */
  public void deleteRange(final K start,
                          final K end)
  {
    // Null bounds are passed through as null and never given to the codec, which leaves that side
    // of the range open.
    this.database.compactRange(
        this.columnFamily,
        start == null ? null : this.keySerde.serialise(start),
        end == null ? null : this.keySerde.serialise(end)
    );
  }

  @Override
  public String toString()
  {
    return this.name;
  }

  /** Creates a new key iterator, wiring in {@code skipEmpty} filtering. */
  private RocksKeyIterator<K> newKeyIterator(final SeekBound seek,
                                             final boolean descending)
  {
    // Each call opens a new native iterator for the wrapper. Callers close the returned wrapper,
    // as the helpers above do with try-with-resources.
    return new RocksKeyIterator<>(database.newIterator(columnFamily), seek, descending, skipEmpty, keySerde);
  }

  /** Creates a new value iterator, wiring in {@code skipEmpty} filtering. */
  private RocksValueIterator<V> newValueIterator(final SeekBound seek,
                                                 final boolean descending)
  {
    return new RocksValueIterator<>(database.newIterator(columnFamily), seek, descending, skipEmpty, keySerde, valueSerde);
  }

  /** Creates a new entry iterator, wiring in {@code skipEmpty} filtering. */
  private RocksMapIterator<K, V> newEntryIterator(final SeekBound seek,
                                                   final boolean descending)
  {
    return new RocksMapIterator<>(database.newIterator(columnFamily), seek, descending, skipEmpty, keySerde, valueSerde);
  }

  /** If {@code value} is a {@link KeyBearing}, sets its key to {@code key} and returns it; otherwise returns as-is. */
  private V attachKey(final V value, final K key)
  {
    // A value that is KeyBearing for a different key type is not detected here.
    if (value instanceof KeyBearing keyBearing)
    {
      keyBearing.setKey(key);
    }
    // The key is set on the same instance, which is then returned. No copy is made.
    return value;
  }

  /**
   * A {@link BatchWriter.BatchOperation} that puts pre-serialised key and value bytes.
   */
  private static final class PutOperation
      implements BatchWriter.BatchOperation
  {
    private final ColumnFamilyHandle columnFamily;
    private final byte[] key;
    private final byte[] value;

    /**
     * @param columnFamily the target column family
     * @param key serialised key bytes
     * @param value serialised value bytes
     */
    PutOperation(final ColumnFamilyHandle columnFamily,
                 final byte[] key,
                 final byte[] value)
    {
      // Nulls are rejected when the operation is built, so a codec that returns null fails in
      // putOperation rather than during batch apply.
      this.columnFamily = Objects.requireNonNull(columnFamily);
      this.key = Objects.requireNonNull(key);
      this.value = Objects.requireNonNull(value);
    }

    @Override
    public void apply(final WriteBatch batch)
    {
      // This only appends to the batch. Nothing reaches the database until the batch is written.
      batch.put(this.columnFamily, this.key, this.value);
    }
  }

  /**
   * A {@link BatchWriter.BatchOperation} that deletes by pre-serialised key bytes.
   */
  private static final class DeleteOperation
      implements BatchWriter.BatchOperation
  {
    private final ColumnFamilyHandle columnFamily;
    private final byte[] key;

    /**
     * @param columnFamily the target column family
     * @param key serialised key bytes
     */
    DeleteOperation(final ColumnFamilyHandle columnFamily,
                    final byte[] key)
    {
      this.columnFamily = Objects.requireNonNull(columnFamily);
      this.key = Objects.requireNonNull(key);
    }

    @Override
    public void apply(final WriteBatch batch)
    {
      batch.delete(this.columnFamily, this.key);
    }
  }
}
