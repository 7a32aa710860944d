/*
 * Wraps a non-negative whole number and stores it in the narrowest boxed type that holds it, so
 * equality and hashing depend only on the value and not on which constructor width was used. Each
 * constructor rejects negatives; overload resolution then boxes the argument and picks the
 * matching getEfficientNumber, which steps down through the Byte, Short and Integer ranges. get
 * widens the stored value back to long.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import java.util.Objects;

public class OldPositiveEfficientNumber {
    public static final String ORIGINAL_CLASS_NAME = "org.zalnetia.core.nitritedb.metadata.PositiveEfficientNumber";

    private Number num;

    public OldPositiveEfficientNumber() {

    }

    public OldPositiveEfficientNumber(byte num) {
        if (num < 0)
            throw new NumberFormatException("number must be >= 0");

        this.num = getEfficientNumber(num);
    }

    /**
     * With unsigned true, num & 0xFF reads the byte as 0 to 255, and the result is an int, so the
     * Integer overload runs: byte -56 becomes 200, which is too big for Byte and is stored as
     * Short 200.
     */
    public OldPositiveEfficientNumber(byte num, boolean unsigned) {
        if (!unsigned && num < 0)
            throw new NumberFormatException("number must be >= 0");

        this.num = unsigned ? getEfficientNumber(num & 0xFF) : getEfficientNumber(num);
    }

    public OldPositiveEfficientNumber(short num) {
        if (num < 0)
            throw new NumberFormatException("number must be >= 0");

        this.num = getEfficientNumber(num);
    }

    public OldPositiveEfficientNumber(int num) {
        if (num < 0)
            throw new NumberFormatException("number must be >= 0");

        this.num = getEfficientNumber(num);
    }

    public OldPositiveEfficientNumber(long num) {
        if (num < 0)
            throw new NumberFormatException("number must be >= 0");

        this.num = getEfficientNumber(num);
    }

    public long get() {
        return num.longValue();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(num);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OldPositiveEfficientNumber other && Objects.equals(num, other.num);
    }

    @Override
    public String toString() {
        return String.valueOf(num);
    }

    /**
     * Only upper bounds are checked because every constructor has already rejected negatives; for
     * example 40000L fails the Byte and Short checks and is stored as Integer 40000.
     */
    private Number getEfficientNumber(Long num) {
        if (num <= Byte.MAX_VALUE)
            return num.byteValue();
        else if (num <= Short.MAX_VALUE)
            return num.shortValue();
        else if (num <= Integer.MAX_VALUE)
            return num.intValue();
        else
            return num;
    }

    private Number getEfficientNumber(Integer num) {
        if (num <= Byte.MAX_VALUE)
            return num.byteValue();
        else if (num <= Short.MAX_VALUE)
            return num.shortValue();
        else
            return num;
    }

    private Number getEfficientNumber(Short num) {
        if (num <= Byte.MAX_VALUE)
            return num.byteValue();
        else
            return num;
    }

    private Number getEfficientNumber(Byte num) {
        return num;
    }
}
