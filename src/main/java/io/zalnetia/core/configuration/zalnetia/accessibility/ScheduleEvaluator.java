/*
 * Decides whether an instant falls inside an air-gap schedule keyed by lower-case weekday name,
 * where each day holds a list of intervals given as time strings. isScheduledNow passes the
 * current system time to isScheduledAt, which picks that day's list and asks LocalTimeUtil whether
 * the hour and minute lie between each interval's bounds.
 */
package io.zalnetia.core.configuration.zalnetia.accessibility;

import io.zalnetia.client.model.AirGapInterval;
import io.zalnetia.common.util.LocalTimeUtil;

import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScheduleEvaluator {
    public static Boolean isScheduledNow(Map<String, List<AirGapInterval>> schedule) {
        return isScheduledAt(ZonedDateTime.now(), schedule);
    }

    public static Boolean isScheduledAt(ZonedDateTime time, Map<String, List<AirGapInterval>> schedule) {
        // MONDAY becomes monday; Locale.ROOT keeps this lower-casing the same under any default
        // locale.
        var day = time.getDayOfWeek().toString().toLowerCase(Locale.ROOT);
        if (schedule == null) {
            // A null schedule yields null rather than false, so callers get three outcomes.
            return null;
        }
        if (schedule.isEmpty() || !schedule.containsKey(day)) {
            return false;
        }
        // Evaluate the schedule, returning true if any period of the day contains the given time
        return schedule.get(day).stream().anyMatch(times -> isWithinWindow(time, times));
    }

    private static boolean isWithinWindow(ZonedDateTime time, AirGapInterval times) {
        var startTime = LocalTime.parse(times.getStart());
        var endTime = LocalTime.parse(times.getEnd());
        // Seconds and nanoseconds are dropped, so 10:30:59 is compared as 10:30.
        var currentTime = LocalTime.of(time.getHour(), time.getMinute());
        return LocalTimeUtil.isBetween(currentTime, startTime, endTime);
    }
}
