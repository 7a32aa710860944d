/*
 * Converts between instants and whole day numbers counted from a fixed UTC-midnight epoch.
 */
package io.zalnetia;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

public class DayEpoch {

	private static final Instant EPOCH = LocalDate.parse("2025-07-16").atStartOfDay().toInstant(ZoneOffset.UTC);
	private static final long SECONDS_PER_DAY = Duration.ofDays(1).toSeconds();

	public static Instant dayToInstant(int day) {
		return EPOCH.plus(day, ChronoUnit.DAYS);
	}

	public static Integer instantToDay(Instant instant) {
		if (instant == null) return null;
		// floorDiv rounds down, so one second before the epoch gives day -1 rather than 0; null
		// maps to null, and toIntExact throws ArithmeticException outside the int range.
		return Math.toIntExact(Math.floorDiv(Duration.between(EPOCH, instant).toSeconds(), SECONDS_PER_DAY));
	}
}
