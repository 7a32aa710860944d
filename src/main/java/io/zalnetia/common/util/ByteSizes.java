/*
 * Converts between byte counts and readable sizes in 1024-based units. The format methods divide a
 * count by the largest power of 1024 that fits, capped at PB, and differ only in decimal places.
 * parseSize turns text such as "1.5G" back into bytes, and powerOf1024 returns exact powers that
 * fit in a long.
 */
package io.zalnetia.common.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.math.util.MathUtils;

public class ByteSizes {
    /**
     * Log base 1024 of Long.MAX_VALUE is about 6.3, so this is 6: 1024^6 = 2^60 fits in a long,
     * but 1024^7 would not.
     */
    private static final int maxExponent = (int) MathUtils.log(1024.0, 9223372036854775807.0);

    public static String formatBytes(long bytes) {
        if (bytes <= 0) {
            return "0";
        }

        String[] suffix = new String[] { "Bytes", "KB", "MB", "GB", "TB", "PB" };
        // The integer part of log base 1024 picks the unit, so 1536 gives 1 and prints "1.5 KB";
        // counts of 1024^6 and up stay in PB.
        final int exp = (int) (Math.log10(bytes) / Math.log10(1024.0));
        final int i = Math.min(suffix.length - 1, exp);
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024.0, i))
                + " " + suffix[i];
    }

    public static String formatBytesRounded(long bytes) {
        if (bytes <= 0) {
            return "0";
        }

        String[] suffix = new String[] { "Bytes", "KB", "MB", "GB", "TB", "PB" };
        final int exp = (int) (Math.log10(bytes) / Math.log10(1024.0));
        final int i = Math.min(suffix.length - 1, exp);
        // With no fraction digits, 1536 rounds half-even to "2 KB"; separators follow the default
        // locale.
        return new DecimalFormat("#,##0").format(bytes / Math.pow(1024.0, i))
                + " " + suffix[i];
    }

    public static long powerOf1024(final int i) {
        if (i < 0) {
            throw new ArithmeticException("1024 ^ %d cannot be computed because exponent is negative".formatted(i));
        }

        if (i > maxExponent) {
            throw new ArithmeticException("1024 ^ %d cannot be computed because exponent is too large".formatted(i));
        }

        return MathUtils.pow(1024L, i);
    }

    public static long parseSize(String cacheSize) {
        // Matching ignores case and keeps only the first letter, so "GB", "g" and "G" all use
        // exponent 3: "1.5G" is 1.5 × 1024^3 = 1,610,612,736, and longValue drops any fraction of
        // a byte.
        final Pattern pattern = Pattern.compile("^([\\d.]+)\\s*(TB|T|GB|G|MB|M|KB|K|B)$", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(cacheSize);

        final Map<String, Integer> unitMultipliers = new HashMap<>();

        unitMultipliers.put("T", 4);
        unitMultipliers.put("G", 3);
        unitMultipliers.put("M", 2);
        unitMultipliers.put("K", 1);
        unitMultipliers.put("B", 0);

        if (matcher.find()) {
            final String number = matcher.group(1);
            final String unit = matcher.group(2).substring(0, 1).toUpperCase();

            final BigDecimal theNumber = new BigDecimal(number);
            final BigDecimal theMultiplier = BigDecimal.valueOf(1024).pow(unitMultipliers.get(unit));

            return theNumber.multiply(theMultiplier).longValue();
        } else {
            // Text without a unit must be a plain whole byte count; anything else reaches the
            // IllegalArgumentException below.
            try {
                return Long.parseLong(cacheSize);
            } catch (final NumberFormatException ignore) {
            }
        }

        throw new IllegalArgumentException("Bad size format '%s'".formatted(cacheSize));
    }
}
