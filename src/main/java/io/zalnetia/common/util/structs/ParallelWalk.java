package io.zalnetia.common.util.structs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Walks a tree in a fork-join pool. Each node is visited once, the root included; the visitor's
 * Result decides whether the walk goes into the node's children. Children are walked in
 * parallel. Failures to list a node's children go to the failure handler and the walk goes on
 * elsewhere; an exception thrown by the visitor ends the walk and comes out of Handle.join.
 */
public final class ParallelWalk {

  private ParallelWalk() {
  }

  /**
   * Starts walking at root. Without recursive, the walk goes at most depth levels below the
   * root; with it, there is no limit.
   */
  public static <N extends Tree.Node<N>, T> Handle<T> start(ForkJoinPool pool, N root, int depth, boolean recursive,
      Function<N, Result<T>> visitor, BiConsumer<N, Throwable> onFailure) {
    NodeTask<N, T> task = new NodeTask<>(root, 0, depth, recursive, visitor, onFailure);
    return new Handle<>(pool.submit(task));
  }

  /**
   * A walk in progress.
   */
  public static final class Handle<T> {
    private final ForkJoinTask<Void> task;

    private Handle(ForkJoinTask<Void> task) {
      this.task = task;
    }

    /**
     * Waits for the whole walk. A runtime exception or error thrown while visiting is rethrown.
     */
    public void join() {
      task.join();
    }

    public boolean isDone() {
      return task.isDone();
    }

    public void cancel() {
      task.cancel(true);
    }
  }

  private static final class NodeTask<N extends Tree.Node<N>, T> extends RecursiveAction {
    private final N node;
    private final int level;
    private final int depth;
    private final boolean recursive;
    private final Function<N, Result<T>> visitor;
    private final BiConsumer<N, Throwable> onFailure;

    NodeTask(N node, int level, int depth, boolean recursive, Function<N, Result<T>> visitor,
        BiConsumer<N, Throwable> onFailure) {
      this.node = node;
      this.level = level;
      this.depth = depth;
      this.recursive = recursive;
      this.visitor = visitor;
      this.onFailure = onFailure;
    }

    @Override
    protected void compute() {
      Result<T> result = visitor.apply(node);
      if (result == null || !result.isDescend() || (!recursive && level >= depth)) {
        return;
      }
      Optional<Lazy<CloseableIterator<N>>> children = node.children();
      if (children.isEmpty()) {
        return;
      }
      List<NodeTask<N, T>> tasks = new ArrayList<>();
      try (CloseableIterator<N> it = children.get().get()) {
        while (it.hasNext()) {
          NodeTask<N, T> child = new NodeTask<>(it.next(), level + 1, depth, recursive, visitor, onFailure);
          child.fork();
          tasks.add(child);
        }
      } catch (RuntimeException e) {
        onFailure.accept(node, e);
      }
      for (NodeTask<N, T> task : tasks) {
        task.join();
      }
    }
  }
}
