package io.zalnetia.common.util;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

/**
 * Formats and parses times in the local time zone, in the forms the CLI shows and accepts:
 * dates as dd/MM/yyyy, times as HH:mm and date-times as dd/MM/yyyy HH:mm.
 */
public class LocalTimeUtil {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm").withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter DATE_TIME_SECONDS = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
	private static final DateTimeFormatter DATE_TIME_MILLIS = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss.SSS");

	private LocalTimeUtil() {
	}

	private static String format(long epochMillis, DateTimeFormatter formatter) {
		return formatter.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
	}

	/** Date and time to the minute, in the form parseDateTime reads. */
	public static String formatDateTime(long epochMillis) {
		return format(epochMillis, DATE_TIME);
	}

	/** Date alone, in the form parseDate reads. */
	public static String formatDate(long epochMillis) {
		return format(epochMillis, DATE);
	}

	/** Time of day alone, in the form parseTime reads. */
	public static String formatTime(long epochMillis) {
		return format(epochMillis, TIME);
	}

	/** Date and time to the second, for tables and logs. */
	public static String formatEpochMillis(long epochMillis) {
		return format(epochMillis, DATE_TIME_SECONDS);
	}

	public static String formatEpochMilli(long epochMillis) {
		return formatEpochMillis(epochMillis);
	}

	public static String formatTimestamp(long epochMillis) {
		return formatEpochMillis(epochMillis);
	}

	/** Date and time to the millisecond, for keys and debug output. */
	public static String formatMillis(long epochMillis) {
		return format(epochMillis, DATE_TIME_MILLIS);
	}

	public static String format(long epochMillis) {
		return formatMillis(epochMillis);
	}

	/** Time of day (HH:mm), as a default for a time prompt. */
	public static String a(long epochMillis) {
		return formatTime(epochMillis);
	}

	/** Date (dd/MM/yyyy), as a default for a date prompt. */
	public static String c(long epochMillis) {
		return formatDate(epochMillis);
	}

	/** Date and time to the second. */
	public static String d(long epochMillis) {
		return formatEpochMillis(epochMillis);
	}

	/** A time of day as HH:mm, or null for null. */
	public static String normalizeTime(LocalTime time) {
		return time == null ? null : TIME.format(time);
	}

	/**
	 * Whether time lies in [start, end). Equal start and end cover the whole day; a start after
	 * the end wraps past midnight.
	 */
	public static boolean isBetween(LocalTime time, LocalTime start, LocalTime end) {
		if (start.equals(end)) {
			return true;
		}
		if (start.isBefore(end)) {
			return !time.isBefore(start) && time.isBefore(end);
		}
		return !time.isBefore(start) || time.isBefore(end);
	}

	/** A time of day written HH:mm. */
	public static LocalTime parseTime(String text) throws ParseException {
		try {
			return LocalTime.parse(text.trim(), TIME);
		} catch (DateTimeException e) {
			throw new ParseException("Invalid time '" + text + "', expected HH:mm", 0);
		}
	}

	public static LocalTime parse(String text) throws ParseException {
		return parseTime(text);
	}

	/** A date written dd/MM/yyyy. */
	public static LocalDate parseDate(String text) throws ParseException {
		try {
			return LocalDate.parse(text.trim(), DATE);
		} catch (DateTimeException e) {
			throw new ParseException("Invalid date '" + text + "', expected dd/MM/yyyy", 0);
		}
	}

	/** A day written dd/MM/yyyy, as the CLI's day options take it. */
	public static LocalDate parseDay(String text) throws ParseException {
		try {
			return LocalDate.parse(text, DATE);
		} catch (DateTimeException e) {
			throw new ParseException("'" + text + "' is not a day of the form dd/mm/yyyy", 0);
		}
	}

	/**
	 * A local date and time written dd/MM/yyyy HH:mm.
	 *
	 * @throws IllegalArgumentException when the text has another form
	 */
	public static LocalDateTimeValue parseDateTime(String text) {
		try {
			LocalDateTime dateTime = LocalDateTime.parse(text.trim(), DATE_TIME);
			return new LocalDateTimeValue(dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		} catch (DateTimeException e) {
			throw new IllegalArgumentException("Invalid date and time '" + text + "', expected dd/MM/yyyy HH:mm", e);
		}
	}

	/**
	 * A parsed local date and time, as epoch milliseconds.
	 */
	public record LocalDateTimeValue(long epochMillis) {
		public long getEpochMillis() {
			return epochMillis;
		}
	}
}
