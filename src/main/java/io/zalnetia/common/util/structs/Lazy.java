package io.zalnetia.common.util.structs;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A value computed on the first get() and kept afterwards. Safe to share between threads: the
 * supplier runs at most once.
 */
public final class Lazy<T> {
  private Supplier<? extends T> supplier;
  private volatile boolean done;
  private T value;

  private Lazy(Supplier<? extends T> supplier) {
    this.supplier = Objects.requireNonNull(supplier);
  }

  public static <T> Lazy<T> of(Supplier<? extends T> supplier) {
    return new Lazy<>(supplier);
  }

  public T get() {
    if (!done) {
      synchronized (this) {
        if (!done) {
          value = supplier.get();
          supplier = null;
          done = true;
        }
      }
    }
    return value;
  }

  /**
   * A lazy value that applies f to this one's value when it is first asked for.
   */
  public <R> Lazy<R> map(Function<? super T, ? extends R> f) {
    return new Lazy<>(() -> f.apply(get()));
  }
}
