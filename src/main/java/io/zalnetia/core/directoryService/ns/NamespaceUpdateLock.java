/*
 * Serializes namespace update work (upload, download, fragment garbage collection, rollback)
 * behind one fair lock and records which kind is running. Each begin call takes the lock and
 * pushes its status, and end pops that status and releases the lock, so calls must pair on the
 * same thread.
 */
package io.zalnetia.core.directoryService.ns;

import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.ReentrantLock;

public class NamespaceUpdateLock {
  public enum Status {
    IDLE(false),
    UPLOADING(true),
    DOWNLOADING(true),
    FRAGMENT_GARBAGE_COLLECTING(true),
    ROLLBACKING(true),
    ;
    private final boolean active;

    Status(boolean active) {
      this.active = active;
    }

    public boolean isActive() {
      return this.active;
    }

    @Override
    public String toString() {
      // FRAGMENT_GARBAGE_COLLECTING prints as fragment-garbage-collecting.
      return this.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
  }

  /**
   * Fair, so waiting threads get the lock in arrival order; reentrant, so one thread can nest
   * begin calls.
   */
  private final ReentrantLock lock = new ReentrantLock(true);

  /**
   * Readable without the lock, so getStatus reports the innermost status from any thread.
   */
  private final Deque<Status> statusStack = new ConcurrentLinkedDeque<>();

  public Status getStatus() {
    var status = this.statusStack.peek();
    return status == null ? Status.IDLE : status;
  }

  public boolean isIdle() {
    return this.getStatus().equals(Status.IDLE);
  }

  public boolean isUploading() {
    return this.getStatus().equals(Status.UPLOADING);
  }

  public boolean isDownloading() {
    return this.getStatus().equals(Status.DOWNLOADING);
  }

  public boolean isFragmentGarbageCollecting() {
    return this.getStatus().equals(Status.FRAGMENT_GARBAGE_COLLECTING);
  }

  public boolean isRollbacking() {
    return this.getStatus().equals(Status.ROLLBACKING);
  }

  public void beginUpload() {
    this.acquire();
    this.statusStack.push(Status.UPLOADING);
  }

  public void beginDownload() {
    this.acquire();
    this.statusStack.push(Status.DOWNLOADING);
  }

  public void beginFragmentGarbageCollection() {
    this.acquire();
    this.statusStack.push(Status.FRAGMENT_GARBAGE_COLLECTING);
  }

  public void beginRollback() {
    this.acquire();
    this.statusStack.push(Status.ROLLBACKING);
  }

  /**
   * An interrupt while waiting restores the interrupt flag and fails with a RuntimeException,
   * pushing no status.
   */
  private void acquire() {
    try {
      this.lock.lockInterruptibly();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

  public void end() {
    try {
      this.statusStack.pop();
    } finally {
      // The unlock runs even if the pop fails.
      this.lock.unlock();
    }
  }
}
