package io.zalnetia.common.util.structs;

/**
 * What a tree walk does after visiting a node: go on into its children (next) or leave them out
 * (skip).
 */
public final class Result<T> {

  private static final Result<?> NEXT = new Result<>(true);
  private static final Result<?> SKIP = new Result<>(false);

  private final boolean descend;

  private Result(boolean descend) {
    this.descend = descend;
  }

  @SuppressWarnings("unchecked")
  public static <T> Result<T> next() {
    return (Result<T>) NEXT;
  }

  @SuppressWarnings("unchecked")
  public static <T> Result<T> skip() {
    return (Result<T>) SKIP;
  }

  public boolean isDescend() {
    return descend;
  }
}
