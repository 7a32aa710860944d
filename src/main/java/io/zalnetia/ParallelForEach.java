package io.zalnetia;

import java.util.Spliterator;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

public final class ParallelForEach {

  /**
   * Executes a function for each element of a given {@code spliterator}. The actual execution is
   * performed by the given {@link ForkJoinPool}. If the current thread is already executing on a
   * worker of the given {@code pool}, the current thread is utilized to execute the operation as
   * well.
   *
   * @throws RejectedExecutionException if task cannot be scheduled for execution
   */
  public static <T> void parallelForEach(
      Spliterator<T> spliterator, Consumer<? super T> consumer, ForkJoinPool pool)
      throws RejectedExecutionException {
    // The consumer may run on several threads at once, so it must tolerate concurrent calls. Its
    // exceptions reach the caller, and the call returns only after all elements are processed.
    var task = new ForEachTask<T>(spliterator, consumer);
    // getPool is null off fork-join worker threads, so this matches only inside the pool. Running
    // inline avoids a pool worker blocking on work queued to the same pool.
    if (ForkJoinTask.getPool() == pool) {
      // If the current thread's worker is a worker of the given pool, we can just run our task
      // right where we are.
      task.invoke();
      return;
    }

    pool.invoke(task);
  }

  // ForkJoinTask, executing the fork-join algorithm.
  private static final class ForEachTask<T> extends RecursiveAction {
    private final Spliterator<T> spliterator;
    private final Consumer<? super T> consumer;

    ForEachTask(Spliterator<T> spliterator, Consumer<? super T> consumer) {
      this.spliterator = spliterator;
      this.consumer = consumer;
    }

    @Override
    protected void compute() {
      // Fork-Join algorithm
      var rightHalf = spliterator;
      // trySplit hands off a prefix and keeps the rest. Splitting continues until the spliterator
      // refuses, so the spliterator decides the task size.
      var leftHalf = rightHalf.trySplit();
      if (leftHalf == null) {
        // unable to split any further, process the work and call it a day
        rightHalf.forEachRemaining(consumer);
        return;
      }
      // invoke the tasks for both halves
      invokeAll(new ForEachTask<>(leftHalf, consumer), new ForEachTask<>(rightHalf, consumer));
    }
  }

  private ParallelForEach() {
  }
}
