package io.zalnetia.common.util.structs;

import java.util.Optional;

/**
 * Trees whose nodes open their children only when asked.
 */
public final class Tree {

  private Tree() {
  }

  /**
   * A node of a tree. A leaf has no children; a branch gives a lazy iterator over them, which
   * the reader closes when done.
   */
  public interface Node<N extends Node<N>> {
    Optional<Lazy<CloseableIterator<N>>> children();
  }
}
