package io.zalnetia.common.util.structs;

import java.util.NoSuchElementException;

/**
 * Holds exactly one of two values: a left one or a right one.
 */
public final class Either<L, R> {
  private final L left;
  private final R right;
  private final boolean isLeft;

  private Either(L left, R right, boolean isLeft) {
    this.left = left;
    this.right = right;
    this.isLeft = isLeft;
  }

  public static <L, R> Either<L, R> left(L value) {
    return new Either<>(value, null, true);
  }

  public static <L, R> Either<L, R> right(R value) {
    return new Either<>(null, value, false);
  }

  public boolean isLeft() {
    return isLeft;
  }

  public boolean isRight() {
    return !isLeft;
  }

  public L getLeft() {
    if (!isLeft) {
      throw new NoSuchElementException("Either holds a right value");
    }
    return left;
  }

  public R getRight() {
    if (isLeft) {
      throw new NoSuchElementException("Either holds a left value");
    }
    return right;
  }

  @Override
  public String toString() {
    return isLeft ? "Left(" + left + ")" : "Right(" + right + ")";
  }
}
