package io.zalnetia;

import io.zalnetia.common.Loggers;

import java.util.List;
import java.util.Objects;

import org.dratania.rocksdb.api.callbacks.MergeOperator;

/**
 * Abstract adapter that implements the {@link MergeOperator} callback interface, translating
 * between raw RocksDB byte arrays and typed values via {@link Codec}s.
 *
 * <p>Subclasses implement two domain-specific operations:
 * <ul>
 *   <li>{@link #combine(Object, Object)} — combines two operands
 *   <li>{@link #applyOperand(Object, Object)} — applies an operand to an existing value (used in full merge)
 * </ul>
 */
public abstract class MergeOperatorAdapter<V, O> implements MergeOperator
{
  private final Codec<V> valueSerde;
  private final Codec<O> operandSerde;

  /**
   * Convenience constructor that extracts codecs from a {@link StoreSchema}.
   *
   * @param schema the store schema providing value and operand codecs
   */
  public MergeOperatorAdapter(StoreSchema<?, V, O> schema)
  {
    // The schema's secondary codec serves as the operand codec.
    this(schema.getValueCodec(), schema.getSecondaryCodec());
  }


  /**
   * Creates an adapter with the given codecs.
   *
   * @param valueSerde codec for the managed value type {@code V}
   * @param operandSerde codec for the operand type {@code O}
   */
  public MergeOperatorAdapter(Codec<V> valueSerde, Codec<O> operandSerde)
  {
    this.valueSerde = Objects.requireNonNull(valueSerde);
    this.operandSerde = Objects.requireNonNull(operandSerde);
  }


  @Override
  public abstract String name();

  @Override
  public final MergeOperator.Result partialMerge(final byte[] key, final List<byte[]> list)
  {
    try
    {
      // reduce passes the accumulated result as the first argument of combine and the next list
      // element as the second.
      final byte[] result = list.stream()
          .map(operandSerde::deserialise)
          .reduce(this::combine)
          .map(operandSerde::serialise)
          .orElse(null);
      return MergeOperator.Result.ok(result);
    }
    catch(Throwable t)
    {
      Loggers.systemLogger.error("{} - error on partial merge", name(), t);
      // This rethrow compiles without a throws clause because the try body throws only unchecked
      // exceptions. The error is logged and then still propagates.
      throw t;
    }
  }

  @Override
  public final MergeOperator.Result fullMerge(final byte[] key, final byte[] bytes, final List<byte[]> list)
  {
    try
    {
      final O operation = list.stream()
          .map(operandSerde::deserialise)
          .reduce(this::combine)
          .orElse(null);

      final byte[] result;
      // When there are no operands, the existing bytes are returned untouched, even if they are
      // null.
      if (operation == null)
      {
        result = bytes;
      }
      else if (bytes == null || bytes.length == 0)
      {
        // no existing value to apply the operands to
        result = null;
      }
      else
      {
        // The value is deserialised, the combined operand is applied once, and the result is
        // serialised back.
        result = valueSerde.serialise(applyOperand(operation, valueSerde.deserialise(bytes)));
      }

      return MergeOperator.Result.ok(result);
    }
    catch(Throwable t)
    {
      Loggers.systemLogger.error("{} - error on full merge", name(), t);
      throw t;
    }
  }


  /**
   * Combines two operands into a single operand. Used as the reduction step over the operand list in both
   * partial and full merge; the managed value is never seen here.
   */
  protected abstract O combine(O newer, O older);

  /**
   * Applies the combined operand to the existing value and returns the updated value. This is called
   * during full merge, where {@code value} is the current managed value.
   *
   * @param operation the combined operand from all merges
   * @param value deserialised existing value
   * @return the new value to store
   */
  protected abstract V applyOperand(O operation, V value);
}
