package io.zalnetia;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

/**
 * A scope guard for a lock. Typically used in a try-with-resources block. The guard calls {@link
 * Lock#unlock()} on close.
 */
public final class LockGuard implements AutoCloseable {
  private final Lock lock;
  private final AtomicBoolean closed;

  /** Acquires the given lock and returns a new {@code LockGuard} for the new acquisition. */
  public static LockGuard acquire(Lock lock) {
    // The lock is taken before the guard exists. If building the guard fails, the lock is released
    // so it is never left held with no guard to release it.
    lock.lock();
    try {
      return new LockGuard(lock);
    } catch (Throwable e) {
      lock.unlock();
      throw e;
    }
  }

  /**
   * Acquires the given lock interruptibly and returns a new {@code LockGuard} for the new
   * acquisition.
   */
  public static LockGuard acquireInterruptibly(Lock lock) throws InterruptedException {
    lock.lockInterruptibly();
    try {
      return new LockGuard(lock);
    } catch (Throwable e) {
      lock.unlock();
      throw e;
    }
  }

  /** Tries to acquire the given lock and returns a new {@code LockGuard} for the new acquisition. */
  public static Optional<LockGuard> tryAcquire(Lock lock) {
    if (lock.tryLock()) {
      try {
        return Optional.of(new LockGuard(lock));
      } catch (Throwable e) {
        lock.unlock();
        throw e;
      }
    } else {
      return Optional.empty();
    }
  }

  /**
   * Tries to acquire the given lock within the given {@code timeout} and returns a new {@code
   * LockGuard} if the acquisition was successful.
   */
  public static Optional<LockGuard> tryAcquireFor(Lock lock, long timeout, TimeUnit unit)
      throws InterruptedException {
    // An empty Optional means the lock was not acquired and nothing must be released.
    if (lock.tryLock(timeout, unit)) {
      try {
        return Optional.of(new LockGuard(lock));
      } catch (Throwable e) {
        lock.unlock();
        throw e;
      }
    } else {
      return Optional.empty();
    }
  }

  /** Creates a new {@code LockGuard} for the given lock. */
  private LockGuard(Lock lock) {
    this.lock = Objects.requireNonNull(lock);
    this.closed = new AtomicBoolean(false);
  }

  /** Closes this {@code LockGuard}, releasing the lock. */
  @Override
  public void close() {
    // The compare-and-set makes close idempotent. A second close never unlocks again, which would
    // release a hold this guard does not own.
    if (closed.compareAndSet(false, true)) {
      lock.unlock();
    }
  }
}
