/*
 * Iterators that own a resource released by close, which is narrowed to throw no checked exception
 * so try-with-resources needs no catch. emptyIterator's close does nothing, and ofStream adapts a
 * Stream.
 */
package io.zalnetia.common.util.structs;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

public interface CloseableIterator<T> extends AutoCloseable, Iterator<T> {
  @Override
  void close();

  static <T> CloseableIterator<T> emptyIterator() {
    return new CloseableIterator<T>() {
      @Override
      public boolean hasNext() {
        return false;
      }

      @Override
      public T next() {
        throw new NoSuchElementException();
      }

      @Override
      public void close() {}
    };
  }

  public static <T> CloseableIterator<T> ofStream(Stream<T> stream) {
    // The stream's iterator is taken once, up front. Closing the result closes the stream.
    var i = stream.iterator();
    return new CloseableIterator<T>() {
      @Override
      public void close() {
        stream.close();
      }

      @Override
      public boolean hasNext() {
        return i.hasNext();
      }

      @Override
      public T next() {
        return i.next();
      }
    };
  }
}
