/*
 * Runs callbacks on a thread pool while a fair semaphore caps the summed weight of callbacks in
 * flight at maxWeight. submit blocks until enough permits are free and then hands the task to the
 * pool. The permits come back when the task ends, or when handing it over fails.
 */
package io.zalnetia.objectStorage.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CallbackExecutor {
  private static final int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();
  private final ExecutorService executor;
  private final Semaphore weightSemaphore;
  private final int maxWeight;

  public CallbackExecutor(int maxWeight) {
    if (maxWeight < 0) {
      throw new IllegalArgumentException("negative callback executor max weight of %d".formatted(maxWeight));
    }
    this.executor = createExecutor();
    this.weightSemaphore = new Semaphore(maxWeight, true);
    this.maxWeight = maxWeight;
  }

  private static ExecutorService createExecutor() {
    var threadFactory =
        Thread.ofPlatform().name("ObjStCallback-", 1).factory();

    // A SynchronousQueue holds no tasks, so a submitted task runs on an idle thread or on a new
    // one. Threads beyond one per processor exit after one idle second.
    return new ThreadPoolExecutor(
        AVAILABLE_PROCESSORS,
        Integer.MAX_VALUE,
        1,
        TimeUnit.SECONDS,
        new SynchronousQueue<>(),
        threadFactory,
        new ThreadPoolExecutor.AbortPolicy());
  }

  public void submit(int weight, final Runnable runnable) throws InterruptedException {
    if (weight < 0) {
      throw new IllegalArgumentException("negative callback executor weight of %d".formatted(weight));
    }
    // Capping at maxWeight lets an oversized weight still acquire. With maxWeight 10, a weight of
    // 25 takes all 10 permits and waits until no other callback holds any.
    weight = Math.min(weight, maxWeight);
    weightSemaphore.acquire(weight);
    try {
      int w = weight;
      executor.execute(
          () -> {
            try {
              runnable.run();
            } finally {
              weightSemaphore.release(w);
            }
          });
    } catch (RejectedExecutionException e) {
      weightSemaphore.release(weight);
    } catch (Throwable throwable) {
      weightSemaphore.release(weight);
      throw throwable;
    }
  }

  public void shutdown() {
    executor.shutdown();
  }
}
