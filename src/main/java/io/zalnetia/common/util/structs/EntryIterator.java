/*
 * Closeable entry iterator with forEachEntry, which drains the remaining entries into a key/value
 * callback, plus an empty factory.
 */
package io.zalnetia.common.util.structs;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.BiConsumer;

public interface EntryIterator<K, V> extends CloseableIterator<Map.Entry<K, V>> {
  /**
   * Consumes the entries without closing the iterator, so the caller still owns close. A null
   * action fails before any entry is read.
   */
  default void forEachEntry(BiConsumer<? super K, ? super V> action) {
    Objects.requireNonNull(action);
    while (hasNext()) {
      var entry = next();
      action.accept(entry.getKey(), entry.getValue());
    }
  }

  static <K, V> EntryIterator<K, V> emptyEntryIterator() {
    return new EntryIterator<K, V>() {
      @Override
      public boolean hasNext() {
        return false;
      }

      public Map.Entry<K, V> nextEntryOrThrow() {
        throw new NoSuchElementException();
      }

      @Override
      public void close() {}

      @Override
      public Map.Entry<K, V> next() {
        return nextEntryOrThrow();
      }
    };
  }
}
