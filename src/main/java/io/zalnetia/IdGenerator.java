package io.zalnetia;

import java.util.concurrent.atomic.AtomicLong;

public class IdGenerator
{
  private static final AtomicLong counter = new AtomicLong(0);

  /**
   * Generates the next available ID.
   * Skips values that are 0, either as a long or in their lower 32 bits.
   *
   * @return The next unique identifier.
   */
  public static long nextId()
  {
    long id;
    do
    {
      id = counter.incrementAndGet();
    } while (isInvalid(id));

    return id;
  }

  /**
   * Checks whether the longId generated from counter is valid.
   *
   * @return true in case it's not valid (0 as a long or in its lower 32 bits).
   */
  private static boolean isInvalid(long id)
  {
    return id == 0 || ((int) id) == 0;
  }
}
