/*
 * Names the seven weekdays as lowercase strings for JSON and converts both ways to
 * java.time.DayOfWeek. toShortString yields a three-letter form for display. Lookup by string
 * ignores case and returns null when nothing matches.
 */
package io.zalnetia.common.model;

import java.time.DayOfWeek;

public enum FeWeekDay {
    MONDAY("monday"),
    TUESDAY("tuesday"),
    WEDNESDAY("wednesday"),
    THURSDAY("thursday"),
    FRIDAY("friday"),
    SATURDAY("saturday"),
    SUNDAY("sunday");

    private final String value;

    FeWeekDay(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Takes the first three characters of the lowercase value, so WEDNESDAY gives "wed" and SUNDAY
     * gives "sun". Every stored value has at least six characters, so substring cannot go out of
     * range.
     */
    public String toShortString() {
        return this.value.substring(0, 3);
    }

    /**
     * Compares against the full day name, so an abbreviation such as "wed" does not match and
     * returns null. A null argument also returns null.
     */
    public static FeWeekDay fromValue(String value) {
        for (FeWeekDay t : FeWeekDay.values()) {
            if (t.value.equalsIgnoreCase(value)) {
                return t;
            }
        }
        return null;
    }

    public static String serialize(FeWeekDay weekDay) {
        return weekDay.toString();
    }

    public static FeWeekDay deserialize(String value) {
        return FeWeekDay.fromValue(value);
    }

    /**
     * The switch expression has no default and lists all seven constants, so adding a constant
     * forces a compile error here until a mapping is added.
     */
    public DayOfWeek toDayOfWeek() {
        return switch (this) {
            case MONDAY    -> DayOfWeek.MONDAY;
            case TUESDAY   -> DayOfWeek.TUESDAY;
            case WEDNESDAY -> DayOfWeek.WEDNESDAY;
            case THURSDAY  -> DayOfWeek.THURSDAY;
            case FRIDAY    -> DayOfWeek.FRIDAY;
            case SATURDAY  -> DayOfWeek.SATURDAY;
            case SUNDAY    -> DayOfWeek.SUNDAY;
        };
    }

    /**
     * Inverse of toDayOfWeek, with the same exhaustive cases. A null argument throws
     * NullPointerException, because switching on a null enum reference does.
     */
    public static FeWeekDay fromDayOfWeek(DayOfWeek dow) {
        return switch (dow) {
            case MONDAY    -> FeWeekDay.MONDAY;
            case TUESDAY   -> FeWeekDay.TUESDAY;
            case WEDNESDAY -> FeWeekDay.WEDNESDAY;
            case THURSDAY  -> FeWeekDay.THURSDAY;
            case FRIDAY    -> FeWeekDay.FRIDAY;
            case SATURDAY  -> FeWeekDay.SATURDAY;
            case SUNDAY    -> FeWeekDay.SUNDAY;
        };
    }
}
