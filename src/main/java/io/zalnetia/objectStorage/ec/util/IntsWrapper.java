/*
 * Views a slice of an int array given by offset and length, with storage that can be deferred.
 * ofSize keeps no array until set, array or copyToArray asks for one, and get returns 0 before
 * then. Every zero-length factory call returns the single EMPTY instance.
 */
package io.zalnetia.objectStorage.ec.util;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class IntsWrapper {

  private static final IntsWrapper EMPTY = new IntsWrapper(new int[0], 0, 0);

  public static IntsWrapper ofSize(int size) {
    return size == 0 ? empty() : new IntsWrapper(null, 0, size);
  }

  public static IntsWrapper of(int[] array) {
    return of(array, 0, array.length);
  }

  public static IntsWrapper ofRange(int[] array, int fromIndex, int toIndex) {
    Objects.checkFromToIndex(fromIndex, toIndex, array.length);
    return of(array, fromIndex, toIndex - fromIndex);
  }

  public static IntsWrapper of(int[] array, int offset, int length) {
    return length == 0 ? empty() : new IntsWrapper(array, offset, length);
  }

  public static IntsWrapper empty() {
    return EMPTY;
  }

  private final AtomicReference<int[]> arrayRef;
  private final int offset;
  private final int length;

  /**
   * A null array is checked against length itself, which only offset 0 satisfies; a negative
   * length fails, so ofSize(-1) throws IndexOutOfBoundsException.
   */
  private IntsWrapper(int[] array, int offset, int length) {
    Objects.checkFromIndexSize(offset, length, array != null ? array.length : length);
    this.arrayRef = new AtomicReference<>(array);
    this.offset = offset;
    this.length = length;
  }

  public int get(int index) {
    Objects.checkIndex(index, this.length);
    if (!hasData()) return 0;
    return array()[this.offset + index];
  }

  public void set(int index, int value) {
    array()[this.offset + Objects.checkIndex(index, this.length)] = value;
  }

  /**
   * On an unallocated wrapper this first creates the backing array and then returns a zero-filled
   * copy.
   */
  public int[] copyToArray() {
    return Arrays.copyOfRange(array(), this.offset, this.offset + this.length);
  }

  public IntsWrapper copy() {
    return of(copyToArray());
  }

  /**
   * The updater only fills a null slot, so after this call hasData is true and every caller sees
   * the same array.
   */
  public int[] array() {
    return this.arrayRef.updateAndGet(this::convertNullArrayToNew);
  }

  private int[] convertNullArrayToNew(int[] array) {
    return array != null ? array : new int[this.length];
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
