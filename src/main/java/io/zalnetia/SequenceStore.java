package io.zalnetia;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongFunction;
import java.util.function.ToLongFunction;

import org.dratania.rocksdb.api.ColumnFamilyHandle;

/**
 * A {@link TypedStore} with monotonically increasing keys assigned by a per-store {@link AtomicLong}.
 *
 * <p>On construction the counter is seeded from the highest key currently in the column family (parsed via
 * {@code toLong}), so keys are not reused after a restart. Each call to {@link #nextKey()} atomically
 * increments the counter and maps it to a key via {@code nextKeyMapper}.
 *
 * <p>{@link RocksDatabase} provides two convenience open methods:
 * <ul>
 *   <li>{@code openSequenceStore} - {@code long} keys
 *   <li>{@code openStringSequenceStore} - zero-padded 19-digit decimal {@code String} keys
 * </ul>
 *
 * @param <K> key type
 * @param <V> value type
 */
public class SequenceStore<K, V> extends TypedStore<K, V>
{
  private final AtomicLong counter;
  private final LongFunction<K> nextKeyMapper;

  /**
   * Package-private constructor; instances are created by the open methods of {@link RocksDatabase}.
   *
   * @param database the owning database
   * @param name the column family name
   * @param columnFamily the column family handle
   * @param keySerde codec for keys
   * @param valueSerde codec for values
   * @param nextKeyMapper maps the next sequence number to a key
   * @param toLong function to extract a numeric position from an existing key (used to seed the counter)
   */
  SequenceStore(RocksDatabase database,
                String name,
                ColumnFamilyHandle columnFamily,
                Codec<K> keySerde,
                Codec<V> valueSerde,
                LongFunction<K> nextKeyMapper,
                ToLongFunction<K> toLong)
  {
    // Sequence stores never hide empty values, so seeding below also counts keys whose value is
    // zero-length.
    super(database, name, columnFamily, false, keySerde, valueSerde);
    // Seeding takes the highest key in byte order. toLong must map that key to the largest
    // sequence number, or keys will be handed out again.
    final K lastKey = lastKey();
    // An empty store starts at 0, so the first nextKey is 1. If the last key maps to 41, the next
    // key maps from 42.
    this.counter = new AtomicLong(lastKey == null ? 0 : toLong.applyAsLong(lastKey));
    this.nextKeyMapper = Objects.requireNonNull(nextKeyMapper, "nextKeyMapper");
  }

  /**
   * Allocates and returns the next key in the sequence. The call is atomic; concurrent callers each receive a distinct
   * key. The returned key is not written to the database — the caller is responsible for a subsequent
   * {@link #put} or {@link #putOperation}.
   *
   * @return the newly allocated key
   */
  public K nextKey()
  {
    // incrementExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping to a
    // negative number. updateAndGet then leaves the counter unchanged.
    return nextKeyMapper.apply(this.counter.updateAndGet(Math::incrementExact));
  }
}
