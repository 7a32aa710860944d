/*
 * Base class for a storage request spread over settings.getN() execution slots: it tracks which
 * Operation tasks have been queued, keeps per-slot responses and counts outcomes. Subclasses first
 * call init to bind the shared scheduler, task queue, timer, callback executor and cloud map, then
 * restart to pick slots through the OperationContext and queue the matching operations.
 * scheduleRetry arms a timer whose onTimeout queues the operations held back so far. tryRetry
 * spends a permit from the PermitCounter to rebuild and requeue every operation. State changes
 * synchronize on the instance, and retry-count checks discard stale timers.
 */
package io.zalnetia.objectStorage.client;

import io.zalnetia.objectStorage.LockManager;
import io.zalnetia.objectStorage.client.messages.StorageResponse;
import io.zalnetia.objectStorage.proxy.CloudProxyManager;
import io.zalnetia.common.Loggers;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentMap;

public abstract class StorageOperation {

  // ARGUMENTS

  protected final DataUnit settings;
  protected final ResultCallback target;
  protected final OperationContext proxyScheduler;
  protected final CloudProxyManager proxyManager;

  // RETRY MECHANISM

  protected final PermitCounter retryState;

  // ASYNC DEFERRED INITIALIZATION

  protected WorkerSlots scheduler;
  protected TaskQueue taskQueue;
  protected Timer timer;
  protected CallbackExecutor callbackExecutor;
  protected ConcurrentMap<String, LockManager> cloudsByName;

  // EXECUTION DATA

  protected final LinkedHashMap<Operation, Boolean> pendingOps;
  /**
   * At most one armed timer: scheduleRetry and tryRetry each cancel the previous task first.
   */
  protected TimerTask retryTask;
  /**
   * One slot per execution index, cleared by every restart or retry.
   */
  protected final StorageResponse[] messages;
  protected int sentCount;
  /**
   * Null until selectIndices runs, so restart must be called before scheduleRetry or a retry.
   */
  protected List<Integer> sentIndices;
  protected OperationContext.Phase phase;

  // AGGREGATIONS

  protected int successCount;
  protected int failureCount;
  protected int timeoutCount;
  protected int notExistCount;
  protected int skipCount;
  protected int upgradeRequiredCount;
  protected int outdatedCount;
  protected int signerPendingCount;
  protected boolean cancelled;

  // SYNCHRONIZATION METADATA

  private volatile boolean executing;

  public StorageOperation(
          DataUnit settings,
          int permits,
          ResultCallback target,
          OperationContext proxyScheduler,
          CloudProxyManager proxyManager) {
    this.settings = Objects.requireNonNull(settings);
    this.target = Objects.requireNonNull(target);
    this.proxyScheduler = Objects.requireNonNull(proxyScheduler);
    this.proxyManager = Objects.requireNonNull(proxyManager);
    this.retryState = new PermitCounter(permits);
    this.pendingOps = new LinkedHashMap<>();
    // Sized to the slot count, so valid executionIndex values run from 0 to getN() - 1.
    this.messages = new StorageResponse[settings.getN()];
    this.sentCount = 0;
    this.sentIndices = null;
    this.phase = OperationContext.Phase.IDLE;
    this.successCount = 0;
    this.failureCount = 0;
    this.timeoutCount = 0;
    this.notExistCount = 0;
    this.skipCount = 0;
    this.upgradeRequiredCount = 0;
    this.outdatedCount = 0;
    this.signerPendingCount = 0;
    this.cancelled = false;
    this.executing = false;
  }

  public abstract ObjectStorageOperationType getOperationType();

  public final DataUnit getSettings() {
    return settings;
  }

  public final boolean isExecuting() {
    return executing;
  }

  public final void setExecuting(boolean executing) {
    this.executing = executing;
  }

  /**
   * Must run before restart or any retry, because those use the task queue, timer and scheduler
   * set here.
   */
  protected final void init(
          WorkerSlots scheduler,
          TaskQueue taskQueue,
          Timer timer,
          CallbackExecutor callbackExecutor,
          ConcurrentMap<String, LockManager> cloud) {
    this.scheduler = Objects.requireNonNull(scheduler);
    this.taskQueue = Objects.requireNonNull(taskQueue);
    this.timer = Objects.requireNonNull(timer);
    this.callbackExecutor = Objects.requireNonNull(callbackExecutor);
    this.cloudsByName = Objects.requireNonNull(cloud);
  }

  protected abstract void execute() throws InterruptedException;

  protected abstract void executeOn(StorageResponse res, int executionIndex) throws InterruptedException;

  protected final void reportAttempt(
          Duration duration,
          boolean isFailed,
          int executionIndex,
          boolean failedBefore,
          long start) {
    synchronized (this) {
      // Out-of-range indices are dropped without being recorded.
      if (executionIndex < 0 || executionIndex >= settings.getN()) {
        return;
      }
      proxyScheduler.recordAttempt(
              duration,
              isFailed,
              executionIndex,
              failedBefore,
              settings.getAccountName(),
              getOperationType(),
              phase.at(start));
    }
  }

  protected final void markCancelled(boolean externally) {
    synchronized (this) {
      cancelled = true;
      if (retryTask != null) {
        retryTask.cancel();
        retryTask = null;
        // purge removes the cancelled task from the timer's queue.
        timer.purge();
      }
    }
  }

  protected final void releaseIfCancelled() {
    synchronized (this) {
      if (cancelled) {
        // Removes this operation from the owner map in WorkerSlots, so cancelFor no longer reaches
        // it.
        scheduler.unregister(this);
      }
    }
  }

  protected final void restart(List<Operation> ops) {
    synchronized (this) {
      // Selection must come first, because applyPending queues only the operations whose index is
      // in the new sentIndices.
      selectIndices();
      applyPending(ops);
    }
  }

  protected final void selectIndices() {
    synchronized (this) {
      this.sentIndices =
              proxyScheduler.selectIndices(
                      settings.getAccountName(),
                      getOperationType(),
                      phase,
                      settings.getN(),
                      sentCount,
                      (index, accountName, type, currentPhase, count) -> isPending(index));
    }
  }

  /**
   * The base version treats no index as pending; subclasses may override it to influence slot
   * selection.
   */
  protected boolean isPending(int i) {
    return false;
  }

  private void applyPending(List<Operation> ops) {
    synchronized (this) {
      // Counters and responses are reset, so every restart or retry starts its tally from zero.
      successCount = 0;
      failureCount = 0;
      timeoutCount = 0;
      notExistCount = 0;
      skipCount = 0;
      upgradeRequiredCount = 0;
      outdatedCount = 0;
      signerPendingCount = 0;
      Arrays.fill(messages, null);
      pendingOps.clear();
      for (Operation op : ops) {
        if (sentIndices.contains(op.getExecutionIndex())) {
          pendingOps.put(op, true);
          // Priority 2 when the operation is marked executing, otherwise 0; executePending later
          // uses 1 for the held-back operations.
          taskQueue.add(op, isExecuting() ? 2 : 0);
        } else {
          // Held back until executePending releases it, after a timeout or through retryNow.
          pendingOps.put(op, false);
        }
      }
    }
  }

  protected final void scheduleRetry(int retry, int executionIndex) {
    synchronized (this) {
      // No timer is needed once every slot has been sent.
      if (sentCount >= settings.getN()) {
        return;
      }
      // Only the most recently selected index arms the timer, so one timer covers the whole batch.
      if (executionIndex != sentIndices.getLast()) {
        return;
      }
      // A retry number that no longer matches the counter belongs to an earlier attempt and is
      // ignored.
      if (retry != retryState.getCount()) {
        return;
      }
      if (retryTask != null) {
        retryTask.cancel();
      }
      // The delay comes from the OperationContext for this account, operation type, phase and set
      // of selected slots.
      Duration of = proxyScheduler.computeTimeout(settings.getAccountName(), getOperationType(), phase, sentIndices);
      retryTask =
              new TimerTask() {
                @Override
                public void run() {
                  try {
                    StorageOperation.this.onTimeout(of, retry);
                  } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                  }
                }
              };
      try {
        // Scheduling on a cancelled Timer throws IllegalStateException; it is caught here and no
        // timeout fires.
        timer.schedule(retryTask, of.toMillis());
      } catch (IllegalStateException _x) {
      }
    }
  }

  protected void onTimeout(Duration deadline, int test) throws InterruptedException {
    synchronized (this) {
      if (cancelled) {
        return;
      }
      // The stale-attempt check is repeated under the lock, because a retry may have happened
      // between scheduling and firing.
      if (test != retryState.getCount()) {
        return;
      }
      retryAfter(deadline);
    }
  }

  protected final void retryAfter(Duration deadline) {
    executePending(deadline, false);
  }

  protected final void retryNow() {
    executePending(null, true);
  }

  /**
   * diff is only logged; a null deadline means an immediate retry.
   */
  private void executePending(Duration deadline, boolean diff) {
    synchronized (this) {
      if (cancelled) {
        return;
      }
      for (Map.Entry<Operation, Boolean> e : pendingOps.entrySet()) {
        if (e.getValue()) {
          continue;
        }
        // Only immediate retries and the first five retry counts are logged; queueing happens
        // either way.
        if (deadline == null || retryState.getCount() < 5) {
          Loggers.systemLogger.info(
                  ">> EXECUTING PENDING OP - type={} | cloud={} | du={} | timeout={} | failure={} | retry={}",
                  getOperationType(),
                  e.getKey().getPrimaryConnection().getName(),
                  settings,
                  deadline == null
                          ? null
                          : "%s secs (%s)"
                                  .formatted(
                                          deadline.toSeconds(),
                                          deadline),
                  diff,
                  retryState.getCount());
        }
        // Marked before adding, so a later call does not queue the same operation twice.
        e.setValue(true);
        taskQueue.add(e.getKey(), isExecuting() ? 2 : 1);
      }
    }
  }

  protected final boolean tryRetry() throws InterruptedException {
    synchronized (this) {
      if (retryTask != null) {
        retryTask.cancel();
      }
      // Fails once the counter has no permits left, and the caller then stops retrying.
      if (retryState.tryAcquire()) {
        Loggers.systemLogger.debug("===========");
        Loggers.systemLogger.debug("EXECUTING A RETRY OPERATION = {} - {}", getOperationType(), settings);
        Loggers.systemLogger.debug("===========");
        retryAll();
        return true;
      } else {
        return false;
      }
    }
  }

  protected void retryAll() throws InterruptedException {
    // The list is built before applyPending clears pendingOps, so the retried operations replace
    // the old ones. sentIndices is reused rather than selected again.
    applyPending(pendingOps.keySet().stream().map(op -> op.retry(this.retryState.getCount())).toList());
  }

  @Override
  public final boolean equals(Object obj) {
    // Identity equality, made final so subclasses keep it; WorkerSlots stores operations in a
    // hash-set multimap and removes them by this identity.
    return super.equals(obj);
  }

  @Override
  public final int hashCode() {
    return super.hashCode();
  }

  @Override
  public String toString() {
    return String.format("%s(%s)", getOperationType(), getSettings());
  }
}
