/*
 * Runs a fixed set of named background jobs: one scheduler thread ticks every
 * PeriodicTask.MIN_PERIOD, asks each job whether it is due and hands due ones to a cached thread
 * pool. The shared runningTasks set keeps one run per name in flight, skipping a job that is still
 * busy rather than queueing it. scheduleRetry reuses the scheduler thread for self-rescheduling
 * checks; nothing ticks before start, and stop shuts both executors down.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.util.TimeUtils;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.TempFileManager;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public final class PeriodicTaskScheduler {

  /**
   * A single thread with a discard policy: work handed to it after shutdown is dropped silently
   * instead of raising RejectedExecutionException.
   */
  private final ScheduledExecutorService scheduler = createScheduler();
  private final ExecutorService taskExecutor = createTaskExecutor();
  private final Set<String> runningTasks = ConcurrentHashMap.newKeySet();

  private final Map<String, PeriodicTask> periodicTasks;
  private final AtomicBoolean started;

  public PeriodicTaskScheduler(FileSystemCore fileSystemCore) {
    // Map.of rejects duplicate names and has no fixed iteration order; each PeriodicTask
    // constructor throws unless its period lies between 10 seconds and one day.
    periodicTasks =
        Map.of(
            "OnPremLocationTester",
            new PeriodicTask(OnPremNodes::checkNodesStatus, Duration.ofMinutes(5)),
            "OnPremPendingChecker",
            new PeriodicTask(
                new OnPremNodeMonitor(fileSystemCore), OnPremNodeMonitor.getCheckInterval()),
            "checkIfVolumeIsAirGapped",
            new PeriodicTask(fileSystemCore::checkAirGapped, Duration.ofSeconds(30)),
            "checkCurrentThrottling",
            new PeriodicTask(fileSystemCore::checkThrottling, Duration.ofSeconds(30)),
            "logFileSyncJobPerformanceReports",
            new PeriodicTask(fileSystemCore::logPerformanceReports, Duration.ofSeconds(30)),
            "checkFileSyncActiveSyncJobs",
            new PeriodicTask(fileSystemCore::checkActiveSyncJobs, Duration.ofMinutes(1)),
            "cleanupTempFiles",
            new PeriodicTask(TempFileManager::deleteOldTempFiles, Duration.ofMinutes(1)),
            "flushFragmentLastAccessTimes",
            new PeriodicTask(fileSystemCore::flushLastAccessTimes, Duration.ofSeconds(10)),
            "downloadPendingFragments",
            new PeriodicTask(fileSystemCore::downloadPendingFragments, Duration.ofSeconds(10)));
    started = new AtomicBoolean(false);
  }

  public void start() {
    // Only the first call schedules the tick; repeated or concurrent calls, and calls after stop,
    // return here.
    if (!started.compareAndSet(false, true)) {
      return;
    }
    var start = Instant.now();
    // The first tick lands one MIN_PERIOD past the truncated start: a start at 12:00:07.3
    // truncated to 12:00:05 first ticks at 12:00:10, then every 5 s.
    var align = TimeUtils.truncate(start, PeriodicTask.MIN_PERIOD).plus(PeriodicTask.MIN_PERIOD);
    scheduler.scheduleAtFixedRate(
        this::runDueTasks,
        Duration.between(start, align).toNanos(),
        PeriodicTask.MIN_PERIOD.toNanos(),
        TimeUnit.NANOSECONDS);
  }

  private void runDueTasks() {
    periodicTasks.forEach(
        (name, task) -> {
          // isDue reads the clock at check time, so a 30-second job is due only on ticks less than
          // 5 s after its period boundary; a tick delayed past that window misses the period.
          if (task.isDue()) {
            taskExecutor.submit(
                () -> {
                  try {
                    // add fails while an earlier submission of the same name still runs, and this
                    // submission then ends without running the job.
                    if (runningTasks.add(name)) {
                      try {
                        Loggers.systemLogger.debug("[ASYNC] Running '{}' task...", name);
                        task.run();
                      } finally {
                        // Removing in finally frees the name even when the job throws; otherwise
                        // the job could never run again.
                        runningTasks.remove(name);
                      }
                    }
                  } catch (Throwable e) {
                    Loggers.systemLogger.error("[ASYNC] Error while running '{}' task!", name, e);
                  }
                });
          }
        });
  }

  public void scheduleRetry(
      String taskName,
      BooleanSupplier condition,
      Duration retryDelay,
      int maxAttempts) {
    new RetryTask(taskName, condition, retryDelay, maxAttempts, scheduler).scheduleNext();
  }

  /**
   * Neither call interrupts running jobs or waits; queued ticks and retries are dropped by the
   * shutdown policies.
   */
  public void stop() {
    taskExecutor.shutdown();
    scheduler.shutdown();
  }

  private static ScheduledExecutorService createScheduler() {
    var scheduler = new ScheduledThreadPoolExecutor(
        1, runnable -> new Thread(runnable, "AcmeCoreAsyncScheduler"), new ThreadPoolExecutor.DiscardPolicy());
    scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    scheduler.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    return scheduler;
  }

  private static ExecutorService createTaskExecutor() {
    return Executors.newCachedThreadPool(Thread.ofPlatform().name("AcmeCoreAsyncTask-", 1).factory());
  }

  private static final class RetryTask implements Runnable {
    private final String taskName;
    private final BooleanSupplier condition;
    private final Duration retryDelay;
    private final int maxAttempts;
    private final ScheduledExecutorService retryScheduler;
    private final AtomicInteger attempts;

    RetryTask(
        String taskName,
        BooleanSupplier condition,
        Duration retryDelay,
        int maxAttempts,
        ScheduledExecutorService retryScheduler) {
      this.taskName = Objects.requireNonNull(taskName);
      this.condition = Objects.requireNonNull(condition);
      this.retryDelay = Objects.requireNonNull(retryDelay);
      this.maxAttempts = maxAttempts;
      this.retryScheduler = Objects.requireNonNull(retryScheduler);
      this.attempts = new AtomicInteger(0);
    }

    void scheduleNext() {
      retryScheduler.schedule(this, retryDelay.toNanos(), TimeUnit.NANOSECONDS);
    }

    @Override
    public void run() {
      // With maxAttempts 3, checks 1 and 2 returning false reschedule and check 3 returning false
      // gives up.
      var attempt = attempts.incrementAndGet();
      Loggers.systemLogger.info("[ASYNC] Retrying '{}' (attempt {}/{})", taskName, attempt, maxAttempts);
      try {
        if (condition.getAsBoolean()) {
          Loggers.systemLogger.info("[ASYNC] '{}' succeeded on attempt {}", taskName, attempt);
        } else if (attempt >= maxAttempts) {
          Loggers.systemLogger.error("[ASYNC] '{}' failed after {} attempts, giving up", taskName, maxAttempts);
        } else {
          scheduleNext();
        }
      } catch (Throwable e) {
        Loggers.systemLogger.error("[ASYNC] Error during '{}' retry", taskName, e);
      }
    }
  }
}
