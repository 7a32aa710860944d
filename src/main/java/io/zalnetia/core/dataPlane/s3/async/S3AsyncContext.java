/*
 * Coordinates one asynchronous S3 transfer for a path with aborts that may come from other
 * threads, through a forward-only state machine on a single monitor. A producer registers the
 * transfer and completion futures with setFutures, a worker claims the run with startRunning and
 * reports with finish. abort cancels the transfer, then truncates, deletes or re-flags the object
 * using the version and delete flag set beforehand; blocked threads are woken by the notifyAll in
 * transitionTo.
 */
package io.zalnetia.core.dataPlane.s3.async;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3Adapter;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public final class S3AsyncContext {
  /**
   * Values rise in declaration order; transitionTo only moves upward, and finish alone moves
   * RUNNING back to PENDING so a failed run can take new futures.
   */
  private enum State {
    INITIALIZING(0),
    PENDING(1),
    FUTURES_SET(2),
    RUNNING(3),
    ABORTING(4),
    FINISHED(5);

    private final int value;

    State(int value) {
      this.value = value;
    }

    int value() {
      return value;
    }
  }

  private final S3Adapter client;
  private final String path;
  /**
   * Zero, the constructor value, means no version was recorded; abort then skips truncation and
   * flag updates.
   */
  private volatile long version;
  private volatile boolean deleteObject;
  private volatile FileNode node;
  private final Object lock;
  private volatile State state;
  private volatile Thread runner;
  private volatile Future<?> transfer;
  private volatile CompletableFuture<Void> completion;

  public S3AsyncContext(S3Adapter client, String path) {
    this.client = client;

    this.path = path;
    this.version = 0;

    this.lock = new Object();
    this.state = State.INITIALIZING;
    this.runner = null;
    this.transfer = null;
    this.completion = null;
  }

  public long getVersion() {
    return version;
  }

  /**
   * Succeeds only from INITIALIZING or PENDING and clears the runner of an earlier run; the
   * transition wakes threads waiting in startRunning or abort.
   */
  public boolean setFutures(
      Future<?> transfer,
      CompletableFuture<Void> completion) {
    synchronized (lock) {
      if (transitionTo(State.FUTURES_SET)) {
        this.runner = null;
        this.transfer = Objects.requireNonNull(transfer);
        this.completion = Objects.requireNonNull(completion);

        return true;
      }
    }

    return false;
  }

  public void setVersion(long version) {
    synchronized (lock) {
      this.version = version;
    }
  }

  /**
   * The node the transfer writes.
   */
  public void setNode(FileNode node) {
    this.node = node;
  }

  public void setDeleteObject(boolean deleteObject) {
    this.deleteObject = deleteObject;
  }

  /**
   * Blocks until futures are registered; RUNNING is reachable only from FUTURES_SET, so one caller
   * runs each registration and later callers, or those beaten by an abort, get false.
   */
  public boolean startRunning()
      throws InterruptedException {
    synchronized (lock) {
      while (state.value() < State.FUTURES_SET.value()) {
        lock.wait();
      }

      if (transitionTo(State.RUNNING)) {
        this.runner = Thread.currentThread();
        return true;
      }
    }

    return false;
  }

  /**
   * A success during ABORTING sets FINISHED, which abort reads after join as a completed transfer;
   * a failure while RUNNING returns to PENDING; other states stay unchanged.
   */
  public void finish(boolean success) {
    synchronized (lock) {
      if (success && state.equals(State.ABORTING)) {
        state = State.FINISHED;
      } else if (state.equals(State.RUNNING)) {
        state = success
            ? State.FINISHED
            : State.PENDING;
      }
    }
  }

  public boolean abort() {
    State state;
    Thread runner;
    Future<?> transfer;
    CompletableFuture<Void> completion;
    boolean aborted;

    // Waits for at least PENDING, then snapshots under the lock; ABORTING is reachable only from
    // PENDING, FUTURES_SET or RUNNING, so a single caller wins the cleanup.
    synchronized (lock) {
      state = awaitState(State.PENDING);
      runner = this.runner;
      transfer = this.transfer;
      completion = this.completion;
      aborted = transitionTo(State.ABORTING);
    }

    if (aborted) {
      if (transfer != null && completion != null) {
        // Interrupts only when called from a thread other than the runner, so a runner aborting
        // its own transfer is not interrupted.
        transfer.cancel(!Objects.equals(Thread.currentThread(), runner));

        // The snapshot was RUNNING: wait for the transfer to settle, and skip cleanup if
        // finish(true) has set FINISHED meanwhile.
        if (state.value() >= State.RUNNING.value()) {
          try {
            completion.join();
          } catch (Exception e) {
            // The final state is checked below.
          }

          synchronized (lock) {
            aborted = this.state == State.ABORTING;
          }
        } else {
          completion.completeExceptionally(new AbortedException());
        }
      }

      long version = this.version;
      boolean deleteObject = this.deleteObject;

      try {
        if (aborted) {
          if (FileSystemCore.instance.isTruncateOnAbort()) {
            if (version != 0) {
              client.truncate(path, version);
              client.updateEntryFlags(path, false, version, false);
            }
          } else if (deleteObject) {
            try {
              client.deleteDirectory(path);
            } finally {
              if (version != 0) {
                client.updateEntryFlags(path, false, version, true);
              }
            }
          } else if (version != 0) {
            client.updateEntryFlags(path, false, version, true);
          }
        }
      } catch (RequestException e) {
        Loggers.systemLogger.error(
            "S3 abort cleanup FAILED for path '{}' - object may be left in an inconsistent state",
            path,
            e
        );
      } finally {
        // Runs even after failed cleanup; its notifyAll releases other abort callers waiting in
        // the else branch below.
        transitionTo(State.FINISHED);
      }
    } else {
      awaitState(State.FINISHED);
    }

    return aborted;
  }

  /**
   * Returns the observed state, possibly past the requested one; an interrupt restores the flag
   * and becomes a RuntimeException, so abort needs no throws clause.
   */
  private State awaitState(State state) {
    try {
      synchronized (lock) {
        while (this.state.value() < state.value()) {
          lock.wait();
        }

        return this.state;
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

  private boolean transitionTo(State newState) {
    synchronized (lock) {
      try {
        if (newState.value() > state.value()) {
          state = newState;

          return true;
        }
      } finally {
        lock.notifyAll();
      }
    }

    return false;
  }
}
