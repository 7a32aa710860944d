package io.zalnetia.common;

import io.zalnetia.common.util.TimeUtils;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class Time {

	private static final Clock clock = MonotonicClock.createUtc();

	public static long currentTimeMillis() {
		return clock.millis();
	}

	public static long currentMonotonicMillis() {
		return TimeUtils.epochNanosClamped(clock.instant());
	}

	/**
	 * Every instant() returns a time strictly later than the one before it, across all threads.
	 */
	private static final class MonotonicClock extends Clock {

		public static MonotonicClock createUtc() {
			return wrap(Clock.systemUTC());
		}

		public static MonotonicClock createSystemDefault() {
			return wrap(Clock.systemDefaultZone());
		}

		public static MonotonicClock createForZone(ZoneId zone) {
			return wrap(Clock.system(zone));
		}

		public static MonotonicClock wrap(Clock clock) {
			return new MonotonicClock(Objects.requireNonNull(clock));
		}

		private final Clock delegate;
		private final AtomicReference<Instant> lastInstant;

		private MonotonicClock(Clock clock) {
			this.delegate = clock;
			// Seeded with the current time, so the first call already returns a later instant.
			this.lastInstant = new AtomicReference<>(clock.instant());
		}

		@Override
		public ZoneId getZone() {
			return delegate.getZone();
		}

		@Override
		public Clock withZone(ZoneId zone) {
			// The new clock keeps its own history, so its ordering is independent of this clock's.
			return new MonotonicClock(delegate.withZone(zone));
		}

		@Override
		public Instant instant() {
			Instant wallClock = delegate.instant();
			Instant last = lastInstant.get();
			final int MAX_BUSY_RETRIES = 100;
			int busyRetries = 0;

			// If the wall clock has not passed the last value, the result is the last value plus
			// 1 ns. After 100 failed tries it yields before retrying. Results can run ahead of
			// real time when the wall clock steps backward or repeats.
			while (!(last.isBefore(wallClock) && lastInstant.compareAndSet(last, wallClock))) {
				if (busyRetries++ >= MAX_BUSY_RETRIES) {
					Thread.yield();
					busyRetries = 0;
				}
				last = lastInstant.get();
				wallClock = last.isBefore(wallClock) ? wallClock : last.plusNanos(1);
			}

			return wallClock;
		}
	}
}
