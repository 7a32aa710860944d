/*
 * Lends one byte array from a PooledBytesAllocator, exposing the window offset to offset+size, and
 * hands the array back to that allocator on close. After close, array() throws, while offset and
 * size still answer.
 */
package io.zalnetia.objectStorage.ec.util;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PooledBytes implements AutoCloseable {
  private final PooledBytesAllocator allocator;
  private final byte[] array;
  private final int offset;
  private final int size;
  private final AtomicBoolean closed;

  PooledBytes(PooledBytesAllocator allocator, byte[] array) {
    this(allocator, array, 0, array.length);
  }

  PooledBytes(PooledBytesAllocator allocator, byte[] array, int offset, int size) {
    this.allocator = Objects.requireNonNull(allocator);
    Objects.checkFromIndexSize(offset, size, array.length);
    this.array = array;
    this.offset = offset;
    this.size = size;
    this.closed = new AtomicBoolean(false);
  }

  public byte[] array() throws UnsupportedOperationException {
    if (this.closed.get()) {
      throw new UnsupportedOperationException("Bytes is closed");
    }

    return this.array;
  }

  public int offset() {
    return this.offset;
  }

  public int size() {
    return this.size;
  }

  @Override
  public void close() {
    // getAndSet lets only the first close release the array, so repeated or concurrent closes
    // cannot pool it twice.
    if (!this.closed.getAndSet(true)) {
      this.allocator.release(this.array, this.offset, this.size);
    }
  }
}
