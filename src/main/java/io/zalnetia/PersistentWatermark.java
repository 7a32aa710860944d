package io.zalnetia;

/**
 * A single persisted {@code long} value - a high-water mark - stored in its own column family under a
 * fixed one-byte key.
 *
 * <p>The value is kept in memory as well; reads use the in-memory copy and writes go through to the store.
 */
public final class PersistentWatermark
{
  /** The value stored when the slot is first created. */
  public static final long INITIAL_VALUE = 0L;

  /** The single byte key under which the watermark value is stored. */
  private static final byte STATE_KEY = 0;

  private final TypedStore<Byte, Long> store;
  /**
   * The field is volatile, so isBehind sees the latest update from any thread without locking.
   */
  private volatile long value;

  /**
   * Opens (or creates) a named slot inside {@code db}. The slot is initialised to
   * {@link #INITIAL_VALUE} when first created; subsequent opens recover the last stored value.
   *
   * @param db database to open
   * @param name column family name
   *
   * @return the new instance
   */
  public static PersistentWatermark open(RocksDatabase db, String name)
  {
    return new PersistentWatermark(db.openStore(name, Codec.singleByte(), Codec.bigEndianLong()));
  }

  private PersistentWatermark(TypedStore<Byte, Long> store)
  {
    final Long stored = store.get(STATE_KEY);

    if (stored == null)
    {
      // The initial value is written on first open, so later opens find a stored value instead of
      // creating it again.
      store.put(STATE_KEY, INITIAL_VALUE);
      this.value = INITIAL_VALUE;
    }
    else
    {
      this.value = stored;
    }

    this.store = store;
  }

  /**
   * Returns {@code true} if the current watermark is below {@code threshold}.
   *
   * @param threshold the target value to compare against
   *
   * @return {@code true} when the current value &lt; {@code threshold}
   */
  public boolean isBehind(long threshold)
  {
    // The comparison is strict: with value 5 and threshold 5, this returns false.
    return this.value < threshold;
  }

  /**
   * Stores {@code value} on disk and then updates the in-memory value.
   *
   * @param value new persistent watermark
   */
  public void update(long value)
  {
    // The value is persisted before memory is updated. If put throws, the in-memory value stays as
    // it was and never runs ahead of the disk.
    this.store.put(STATE_KEY, value);
    this.value = value;
  }
}
