package io.zalnetia;

import io.zalnetia.common.util.TimeUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * A task plus its period. The scheduler polls isDue every MIN_PERIOD.
 */
public final class PeriodicTask implements Runnable {

  public static final Duration MIN_PERIOD = Duration.ofSeconds(5);

  /**
   * Accepted periods run from 10 seconds to one day, inclusive.
   */
  private static final Duration minAllowedPeriod = MIN_PERIOD.multipliedBy(2);
  private static final Duration maxAllowedPeriod = Duration.ofDays(1);

  private final Runnable task;
  private final Duration period;

  public PeriodicTask(Runnable task, Duration period) {
    if (period.compareTo(minAllowedPeriod) < 0) {
      throw new IllegalArgumentException(
          String.format(
              "Invalid periodic task period of '%s' - minimum allowed is '%s'",
              period, minAllowedPeriod));
    }
    if (period.compareTo(maxAllowedPeriod) > 0) {
      throw new IllegalArgumentException(
          String.format(
              "Invalid periodic task period of '%s' - maximum allowed is '%s'",
              period, maxAllowedPeriod));
    }
    this.task = Objects.requireNonNull(task);
    this.period = Objects.requireNonNull(period);
  }

  public boolean isDue() {
    return isDueAt(Instant.now());
  }

  // Due when the timestamp lies within one scheduler tick of the start of a period.
  public boolean isDueAt(Instant timestamp) {
    // The window is exclusive, so a tick exactly MIN_PERIOD after the period start does not count as
    // due.
    return Duration.between(TimeUtils.truncate(timestamp, period), timestamp)
            .compareTo(MIN_PERIOD)
        < 0;
  }

  @Override
  public void run() {
    task.run();
  }
}
