/*
 * Presents a window (offset, length) over a byte array whose backing array may be created lazily.
 * ofSize keeps no array until set, array or copyToArray needs one, and get returns 0 without
 * allocating. Every zero-length request shares the one EMPTY instance.
 */
package io.zalnetia.objectStorage.ec.util;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class BytesWrapper {

  private static final BytesWrapper EMPTY = new BytesWrapper(new byte[0], 0, 0);

  public static BytesWrapper ofSize(int size) {
    return size == 0 ? empty() : new BytesWrapper(null, 0, size);
  }

  public static BytesWrapper of(byte[] array) {
    return of(array, 0, array.length);
  }

  public static BytesWrapper ofRange(byte[] array, int fromIndex, int toIndex) {
    Objects.checkFromToIndex(fromIndex, toIndex, array.length);
    return of(array, fromIndex, toIndex - fromIndex);
  }

  /**
   * Length 0 returns EMPTY before any bounds check, so offset is then ignored. Otherwise of(a, 2,
   * 3).get(1) reads a[3].
   */
  public static BytesWrapper of(byte[] array, int offset, int length) {
    return length == 0 ? empty() : new BytesWrapper(array, offset, length);
  }

  public static BytesWrapper empty() {
    return EMPTY;
  }

  private final AtomicReference<byte[]> arrayRef;
  private final int offset;
  private final int length;

  /**
   * With no array the bound is length itself, so only offset 0 passes; negative sizes and
   * out-of-range windows throw IndexOutOfBoundsException.
   */
  private BytesWrapper(byte[] array, int offset, int length) {
    Objects.checkFromIndexSize(offset, length, array != null ? array.length : length);
    this.arrayRef = new AtomicReference<>(array);
    this.offset = offset;
    this.length = length;
  }

  public byte get(int index) {
    Objects.checkIndex(index, this.length);
    if (!hasData()) return 0;
    return array()[this.offset + index];
  }

  public void set(int index, byte value) {
    array()[this.offset + Objects.checkIndex(index, this.length)] = value;
  }

  public byte[] copyToArray() {
    return Arrays.copyOfRange(array(), this.offset, this.offset + this.length);
  }

  public BytesWrapper copy() {
    return of(copyToArray());
  }

  /**
   * Installs a zero-filled array on first use. Because updateAndGet keeps any array already
   * present, concurrent first calls end up sharing one array.
   */
  public byte[] array() {
    return this.arrayRef.updateAndGet(this::convertNullArrayToNew);
  }

  private byte[] convertNullArrayToNew(byte[] array) {
    return array != null ? array : new byte[this.length];
  }

  public int offset() {
    return this.offset;
  }

  public int length() {
    return this.length;
  }

  public boolean hasData() {
    return this.arrayRef.get() != null;
  }
}
