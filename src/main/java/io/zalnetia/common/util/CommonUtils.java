/*
 * Static helpers shared across the program: logging that forwards to a system logger, UTC date
 * formatting and parsing with Joda formatters, arithmetic that maps byte positions to fixed-size
 * pages and chunks, byte and string encoding, dotted version comparison, path conversion and
 * validation, and directory walks, deletion and zip extraction. Apart from the shared
 * SecureRandom, every static field is a constant formatter, pattern, set or number, so the methods
 * can be called in any order and from any thread. Several helpers build on one another: chunkCount
 * and chunkStart go through chunkIndex, isPathPrefix uses startsWithIgnoreCase, and unzip clears
 * its target with deleteRecursively before writing into it.
 */
package io.zalnetia.common.util;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Shorts;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.AppLogger;
import io.zalnetia.common.Constants;
import io.zalnetia.common.Loggers;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.text.WordUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CommonUtils {
    /**
     * Each formatter is pinned to UTC, so printed text does not depend on the JVM's default zone;
     * the trailing 'Z' is a quoted literal, so it is always printed and must be present when
     * parsing.
     */
    private static final DateTimeFormatter isoTimestampFormat = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd/MM/YYYY").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter dateTimeFormat =  DateTimeFormat.forPattern("dd/MM/YYYY HH:mm:ss").withZone(DateTimeZone.UTC);
    private static final DateTimeFormatter fileDateFormat = DateTimeFormat.forPattern("dd_MM_yyyy").withZone(DateTimeZone.UTC);
    /**
     * Requires at least three characters, lowercase letters, digits and hyphens only, with a
     * letter or digit at both ends, so "a-b" passes and "-ab" or "ab-" fail.
     */
    private static final Pattern hostnamePattern = Pattern.compile("^[a-z0-9][a-z0-9\\-]+[a-z0-9]$"); // no dots
    /**
     * Stored as boxed code points so the int values from String.codePoints() can be looked up
     * directly.
     */
    private static final Set<Integer> invalidPathChars = Set.of((int) '<', (int) '>', (int) '\\', (int) ':', (int) '"',  (int) '*', (int) '?', (int) '|');
    /**
     * Matches a Windows device name as a whole segment, in any case, optionally followed by
     * whitespace and an extension, so "nul.txt", "Com1 " and "LPT9.log" all match.
     */
    private static final Pattern reservedWindowsNames = Pattern.compile("^(CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9])(\\s)*(\\..*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Every log helper below forwards its arguments unchanged to this wrapper around the system
     * logger; any formatting of parameters is left to the wrapper.
     */
    private static final AppLogger logger = new AppLogger(Loggers.systemLogger);

    public static final int defaultLimit = 50;

    public static void logInfo(String message) {
        logger.info(message);
    }

    public static void logInfo(String message, Object... params) {
        logger.info(message, params);
    }

    public static void logWarn(String message) {
        logger.warn(message);
    }

    public static void logInfo(String message1, String message2) {
        logger.info(message1, message2);
    }

    public static void logWarn(String message1, String message2) {
        logger.warn(message1, message2);
    }

    public static void logError(String message) {
        logger.error(message);
    }

    public static void logError(String message1, String message2) {
        logger.error(message1, message2);
    }

    public static void logDebug(String tag, String message) {
        logger.debug(tag, message);
    }

    public static void logDebug(String message) {
        logger.debug(message);
    }

    /**
     * Sends one UDP datagram to the loopback address and waits for no reply; an I/O failure is
     * logged rather than thrown, and try-with-resources closes the channel either way.
     */
    public static void sendDebugMessage(String message, int port) {
        try(DatagramChannel channel = DatagramChannel.open()) {
            channel.send(
                    StandardCharsets.UTF_8.encode(message),
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            Loggers.systemLogger.error("I/O error while sending debug message", e);
        }
    }

    public static String formatIsoTimestamp(long millis) {
        return isoTimestampFormat.print(millis);
    }

    public static long parseIsoMillis(String timestamp) {
        // Input must match the ISO pattern exactly, including the literal 'Z'; Joda throws
        // IllegalArgumentException otherwise.
        return isoTimestampFormat.parseDateTime(timestamp).getMillis();
    }

    public static String formatDate(long millis) {
        return dateFormat.print(millis);
    }

    public static String formatDateTime(long millis) {
        return dateTimeFormat.print(millis);
    }

    public static String formatFileDate(long millis) {
        return fileDateFormat.print(millis);
    }

    public static String formatFileDate(DateTime datetime) {
        return fileDateFormat.print(datetime);
    }

    public static DateTime parseFileDate(String datetimeString) {
        return fileDateFormat.parseDateTime(datetimeString);
    }

    public static String oneYearAgoDateTime() {
        // Subtracts one year from the current instant, then prints that instant in UTC.
        return dateTimeFormat.print(new DateTime().plusYears(-1));
    }

    public static String formatDuration(Instant start, Instant end) {
        // A missing end on either side yields the placeholder instead of a NullPointerException
        // from Duration.between.
        if (start == null || end == null) {
            return "?s";
        } else {
            return formatDuration(Duration.between(start, end));
        }
    }

    public static String formatDuration(LocalDateTime start, LocalDateTime end) {
        if (start == null || end == null) {
            return "?s";
        } else {
            return formatDuration(Duration.between(start, end));
        }
    }

    public static String formatDuration(Duration duration) {
        // A negative span, such as an end before its start, is reported as zero rather than as a
        // negative duration.
        if (duration.isNegative()) {
            return "0s";
        } else {
            // Duration.toString yields ISO-8601 text like "PT1H2M3.5S"; truncating drops the
            // fraction, substring(2) removes "PT" and lowercasing gives "1h2m3s". Hours are never
            // rolled into days, so 25 hours prints "25h", and zero prints "0s".
            return duration.truncatedTo(ChronoUnit.SECONDS).toString().substring(2).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The multiplication is done in long arithmetic; in int it would overflow.
     */
    public static final long defaultMaxSize = 50L * 1024L * 1024L * 1024L; // 50 GiB
    /**
     * pageSize feeds pageIndex, chunkSize (128 KiB) feeds the chunk helpers, and alignment is used
     * only by alignTo16Bytes; maxFrameSize equals 16 MiB.
     */
    public static final int pageSize = 4096;
    public static final int chunkSize = 131072;
    public static final int alignment = 16;
    public static final int maxFrameSize = 16777216;
    public static final String emptyString = "";

    public static byte[] pageKeyBytes(String hash, int pos) {
        // The key is the hash followed by the decimal page number, so positions 0 to 4095 give
        // hash + "0" and position 8192 gives hash + "2".
        return (hash + pageIndex(pos)).getBytes(StandardCharsets.UTF_8);
    }

    public static int pageIndex(int pos) {
        return pos / pageSize;
    }

    public static int chunkIndex(int pos) {
        return pos / chunkSize;
    }

    public static int chunkCount(int fileSize) {
        // Ceiling division: 131072 bytes is exactly 1 chunk, 131073 bytes needs 2, and a size of 0
        // gives 0 chunks.
        if ((fileSize % chunkSize) == 0) {
            return chunkIndex(fileSize);
        } else {
            return chunkIndex(fileSize) + 1;
        }
    }

    public static int chunkStart(int pos) {
        // Rounds a position down to its chunk boundary: 200000 lies in chunk 1, which starts at
        // 131072.
        return chunkIndex(pos) * chunkSize;
    }

    // The seek address here is key + idx,
    // so key "<hash>" with idx 1 becomes the UTF-8 bytes of "<hash>1", ending in 0x31.
    public static byte[] keyBytes(String key, int idx) {
        return (key + idx).getBytes(StandardCharsets.UTF_8);
    }

    public static long minusOneOrZero(long num) {
        // Clamps at zero: 5 gives 4, while 0 or any negative value gives 0.
        return num > 0 ? num - 1 : 0;
    }

    public static int alignTo16Bytes(int length) {
        // Pads only when the bytes left in the final chunk number 1 to 15. For example, 131077
        // leaves 5, so it becomes 131088; 100 leaves 100 (not below 16), so it is unchanged;
        // 262144 leaves 0, so it is unchanged.
        int offsetInChunk = length % chunkSize;
        if (offsetInChunk > 0 && offsetInChunk < alignment) {
            return length + (alignment - offsetInChunk);
        } else {
            return length;
        }
    }

    /**
     * A plain number parses directly; otherwise only the text before the first hyphen is used, so
     * "3-beta" gives 3. "beta" has no hyphen and throws, and "x-1" throws NumberFormatException
     * from the second parse.
     */
    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException nfe) {
            String[] split = part.split("-");
            if (split.length > 1) {
                return Integer.parseInt(split[0]);
            } else {
                throw new IllegalArgumentException("Invalid part: " + part);
            }
        }
    }

    /**
     * Dotted parts are compared numerically from left to right, and the first difference decides,
     * so "1.10" is newer than "1.9". A null on either side, or identical strings, gives false.
     */
    public static boolean isNewerVersion(String oldVersion, String newVersion) {
        if (oldVersion == null || newVersion == null) {
            return false;
        }

        if (oldVersion.equals(newVersion)) {
            return false;
        }

        String[] tgt = oldVersion.split("\\.");
        String[] new0 = newVersion.split("\\.");
        for (int i = 0; i < tgt.length && i < new0.length; i++) {
            int tgtp = parseVersionPart(tgt[i]);
            int new0p = parseVersionPart(new0[i]);
            if (new0p > tgtp) {
                return true;
            } else if (new0p < tgtp) {
                return false;
            }
        }

        // All shared parts are equal here, so the version with more parts counts as newer: "1.2"
        // to "1.2.0" is true, and the reverse is false.
        return new0.length > tgt.length;
    }

    public static String uuidFromString(String str) {
        // nameUUIDFromBytes builds a name-based (type 3, MD5) UUID, so the same string always maps
        // to the same UUID.
        return UUID.nameUUIDFromBytes(str.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String concat(String... strings) {
        // Null elements are appended as the text "null"; an empty argument list returns an empty
        // string.
        String res = "";
        for (String s : strings) {
            res = res + s;
        }
        return res;
    }

    public static String wrapText(String text, String indent, int wrapLength) {
        return wrapText(text, indent, wrapLength, 0);
    }

    public static String wrapText(String text, String indent, int wrapLength, int indentIncrease) {
        // The first line is prefixed by indentIncrease spaces plus the indent, and every wrapped
        // line after it by the same number of spaces. With indent "- " and increase 2, the first
        // line starts with "  - " and later lines with four spaces. The wrap length does not
        // include this padding, and words longer than it are not broken.
        String pad = " ".repeat(indentIncrease) + indent;
        String eolSeq = "\n";
        return pad + WordUtils.wrap(text, wrapLength, eolSeq, false).replace(eolSeq, eolSeq + " ".repeat(pad.length()));
    }

    public static byte[] intToBytes(int intToEncode) {
        // Guava encodes in big-endian order, and bytesToInt decodes the same way, so the two
        // round-trip.
        return Ints.toByteArray(intToEncode);
    }

    public static int bytesToInt(byte... bytes) throws IllegalArgumentException {
        // Exactly four bytes are required; Guava alone would accept a longer array and ignore the
        // extra bytes.
        if (bytes.length != 4) {
            throw new IllegalArgumentException("argument length must be 4");
        }
        return Ints.fromByteArray(bytes);
    }

    public static byte[] shortToBytes(short shortToEncode) {
        return Shorts.toByteArray(shortToEncode);
    }

    public static short bytesToShort(byte... bytes) throws IllegalArgumentException {
        if (bytes.length != 2) {
            throw new IllegalArgumentException("argument length must be 2");
        }
        return Shorts.fromByteArray(bytes);
    }

    public static byte[] concatBytes(byte[]... arrays) {
        // Two passes: the first sizes the result, the second copies. Null arrays are skipped in
        // both passes, so they add nothing to the result.
        int length = 0;
        for (byte[] array : arrays) {
            if (array != null) {
                length += array.length;
            }
        }

        byte[] result = new byte[length];

        int pos = 0;
        for (byte[] array : arrays) {
            if (array != null) {
                System.arraycopy(array, 0, result, pos, array.length);
                pos += array.length;
            }
        }

        return result;
    }

    public static byte[][] splitBytes(byte[] data, int... partLengths) {
        // The listed lengths are cut from the front in order, and any leftover bytes become one
        // extra final part. For example, 10 bytes split as (3, 4) gives parts of 3, 4 and 3 bytes;
        // (3, 7) gives exactly two parts; (6, 7) throws.
        int length = IntStream.of(partLengths).sum();
        if (length > data.length) {
            throw new ArrayIndexOutOfBoundsException(data.length);
        }
        int partCount = partLengths.length + (data.length != length ? 1 : 0);
        byte[][] result = new byte[partCount][];

        int pos = 0;
        for (int i = 0; i < partLengths.length; i++) {
            int partLen = partLengths[i];
            result[i] = Arrays.copyOfRange(data, pos, pos + partLen);
            pos += partLen;
        }
        if (partCount > partLengths.length) {
            result[result.length - 1] = Arrays.copyOfRange(data, pos, data.length);
        }

        return result;
    }

    public static void readFully(ObjectInput in, byte[] response) throws IOException {
        // Blocks until the whole array is filled, or fails with EOFException if the stream ends
        // first.
        in.readFully(response);
    }

    public static void writeBytes(ObjectOutput out, byte[] bytes) throws IOException {
        // Flushing pushes the bytes through any buffering immediately.
        out.write(bytes);
        out.flush();
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored and an IOException from close is swallowed, so callers in cleanup paths
        // never see a failure.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ioe) {
            // ignore
        }
    }

    private static final SecureRandom random = new SecureRandom();

    /**
     * Each character is drawn from 36 symbols (uppercase letters and digits) using SecureRandom.
     * Length 0 gives "", and a negative length throws NegativeArraySizeException.
     */
    public static String randomString(int length) {
        final String chars = "QWERTYUIOPASDFGHJKLZXCVBNM1234567890";
        final char[] charsAry = chars.toCharArray();

        char[] buf = new char[length];
        for (int idx = 0; idx < buf.length; ++idx) {
            buf[idx] = charsAry[random.nextInt(charsAry.length)];
        }

        return new String(buf);
    }

    /**
     * Counts UTF-16 char units, so a character outside the Basic Multilingual Plane cannot be
     * matched by a single char.
     */
    public static int countChar(char ch, String str) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ch) {
                count++;
            }
        }
        return count;
    }

    /**
     * Accepts an optional sign followed by digits within int range; null, surrounding whitespace,
     * decimals or out-of-range values give false.
     */
    public static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public static <T> T min(T a, T b, Comparator<? super T> comparator) {
        // On a tie, min returns a, while max below returns b.
        return comparator.compare(a, b) <= 0 ? a : b;
    }

    public static <T extends Comparable<? super T>> T min(T a, T b) {
        return a.compareTo(b) <= 0 ? a : b;
    }

    public static <T> T max(T a, T b, Comparator<? super T> comparator) {
        return comparator.compare(a, b) > 0 ? a : b;
    }

    public static <T extends Comparable<? super T>> T max(T a, T b) {
        return a.compareTo(b) > 0 ? a : b;
    }

    public static boolean startsWithIgnoreCase(String str, String prefix) {
        // A prefix longer than str makes regionMatches return false instead of throwing.
        return str.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWithIgnoreCase(String str, String suffix) {
        // A negative start means the suffix is longer than the string, and the check stops
        // regionMatches from being called with it.
        int start = str.length() - suffix.length();
        return start >= 0 && str.regionMatches(true, start, suffix, 0, suffix.length());
    }

    public static boolean isPathPrefix(String fullString, String prefix) {
        // A slash is appended to both sides so matching stops at segment boundaries: "/a/bc" is
        // not under "/a/b", because "/a/bc/" does not start with "/a/b/", while "/a/b" is under
        // itself. The comparison ignores case.
        String fullWithSlash = fullString.endsWith("/") ? fullString : fullString + "/";
        String prefixWithSlash = prefix.endsWith("/") ? prefix : prefix + "/";
        return startsWithIgnoreCase(fullWithSlash, prefixWithSlash);
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only takes the name part of the string; no file is accessed")
    public static boolean isIgnoredFilePath(String pathStr) {
        return isTempOrBackupFileName(new File(pathStr).getName());
    }

    public static boolean isTempOrBackupFileName(String fileName) {
        // Names match on prefixes like ".~" or ".DS_Store", on the exact suffixes ".tmp" or ".TMP"
        // (other mixed cases do not match), or on ".sb-" anywhere in the name.
        String[] linuxPrefixes = new String[] {".~", "~", "._.DS_Store", ".DS_Store"};
        String[] windowsSuffixes = new String[] {".xls.sb-", ".xlsx.sb-", ".xlsb.sb-", ".xlsm.sb-", ".ppt.sb-", ".pptm.sb-", ".pptx.sb-", ".doc.sb-", ".docm.sb-", ".docx.sb-", ".key.sb-", ".txt.sb-", ".sb-"};
        String[] anySuffixes = new String[] {".tmp", ".TMP"};

        return Arrays.stream(linuxPrefixes).anyMatch(fileName::startsWith)
                || Arrays.stream(anySuffixes).anyMatch(fileName::endsWith)
                || Arrays.stream(windowsSuffixes).anyMatch(fileName::contains);
    }

    public static boolean isLockFileName(String fileName) {
        // Same as the temp check but also catches "~$" names, and matches prefixes only.
        String[] anyPrefixes = new String[] {"~$", ".~", "._.DS_Store", ".DS_Store"};

        return Arrays.stream(anyPrefixes).anyMatch(fileName::startsWith);
    }

    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        // Reads until end of stream; the stream is left open for the caller to close.
        return inputStream.readAllBytes();
    }

    public static String relativePath(String base, Path absolute) {
        return toRelativePath(base, absolute.toString());
    }

    /**
     * Despite the names, base is the full path and absolute is the prefix to strip. Both are
     * converted to forward slashes first: base "C:\data\x\y.txt" with absolute "C:\data\" gives
     * "/x/y.txt".
     */
    public static String toRelativePath(String base, String absolute) {
        String diff = base.replace('\\', '/');
        String prefix = absolute.replace('\\', '/');
        if (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        // Strips the prefix only on a segment boundary, so "/data2/x" is not cut by "/data"; a
        // path outside the prefix comes back whole, with a leading slash. A path equal to the
        // prefix becomes "/".
        if (diff.startsWith(prefix) && (diff.length() == prefix.length() || diff.charAt(prefix.length()) == '/')) {
            diff = diff.substring(prefix.length());
        }

        if (diff.endsWith("/")) {
            diff = diff.substring(0, diff.length() - 1);
        }

        if (!diff.startsWith("/")) {
            diff = "/" + diff;
        }
        return diff;
    }

    public static String resolvePath(String base, Path other) {
        String p = base;
        // Leading slashes are removed so Path.resolve treats base as relative; an absolute base
        // would otherwise replace other entirely. "/a/b" resolved against "/root" gives
        // "/root/a/b".
        while (p.startsWith("/")) {
            p = p.substring(1);
        }

        return other.resolve(p).toString();
    }

    public static String resolvePath(String base, String other) {
        return resolvePath(base, Path.of(other));
    }

    public static String joinPath(String prefix, String suffix) {
        // At most one separator is dropped from the start of the suffix and one from the end of
        // the result, and one is inserted only when the prefix does not already end with it, so
        // exactly one separator joins the two parts.
        String slashString = Constants.SLASH_STRING;
        String trimmedSuffix = suffix.startsWith(slashString) ? suffix.substring(slashString.length()) : suffix;
        String result = prefix.endsWith(slashString) ? prefix + trimmedSuffix : prefix + slashString + trimmedSuffix;
        return result.endsWith(slashString) ? result.substring(0, result.length() - 1) : result;
    }

    public static String toUnixPath(Path path) {
        // Uses the path's own file system separator, so on Windows backslashes are replaced, while
        // on Unix the text is kept and only the leading separator is ensured.
        String sep = path.getFileSystem().getSeparator();
        String slash = Constants.SLASH_STRING;
        String unixString = sep.equals(slash) ? path.toString() : path.toString().replace(sep, slash);
        return unixString.startsWith(slash) ? unixString : slash + unixString;
    }

    public static String toUnixPath(String pathStr) {
        // The string form converts backslashes regardless of platform, so "dir\file" becomes
        // "/dir/file".
        String unixString = pathStr.replace('\\', '/');
        return unixString.startsWith(Constants.SLASH_STRING) ? unixString : Constants.SLASH_STRING + unixString;
    }

    public static boolean isValidBucketNameOrNull(String hostName) {
        if (hostName == null) {
            return false;
        }

        return isValidBucketName(hostName);
    }

    public static boolean isValidBucketName(String hostName) {
        // Length must be 3 to 63; names beginning with the "xn--" prefix or ending in "-s3alias"
        // are refused before the pattern check.
        if (hostName.length() < 3 || hostName.length() > 63) {
            return false;
        }

        if (hostName.startsWith("xn--")) {
            return false;
        }

        if (hostName.endsWith("-s3alias")) {
            return false;
        }

        // must be valid within the DNS standards for a label
        return hostnamePattern.matcher(hostName).matches();
    }

    public static boolean isDirectoryEmpty(Path directory) throws IOException {
        // Files.list reads lazily, so an I/O error can surface mid-stream as UncheckedIOException;
        // it is unwrapped so callers only handle IOException.
        try (Stream<Path> list = java.nio.file.Files.list(directory)) {
            return list.findFirst().isEmpty();
        } catch (UncheckedIOException uioe) {
            throw uioe.getCause();
        }
    }

    public static List<Path> listChildren(Path directory) throws IOException {
        try (Stream<Path> list = java.nio.file.Files.list(directory)) {
            return list.collect(Collectors.toList());
        } catch (UncheckedIOException uioe) {
            throw uioe.getCause();
        }
    }

    public static void deleteRecursively(Path directory) throws IOException {
        // NOFOLLOW_LINKS lets a symlink, even a dangling one, count as present and be deleted
        // itself, while a missing path is a no-op. ALLOW_INSECURE lets Guava proceed on file
        // systems without secure directory streams, where it would otherwise throw.
        if (java.nio.file.Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            MoreFiles.deleteRecursively(directory, RecursiveDeleteOption.ALLOW_INSECURE);
        }
    }

    /** The filter gets each file as the first folder under the directory and its name: "folder/file". */
    public static long sizeMatching(Path directory, Predicate<String> fileNameFilter) throws IOException {
        // For "a/b/c.txt" under the directory the filter sees "a/c.txt"; for a file directly under
        // it, the first name is the file itself, so "f.txt" is seen as "f.txt/f.txt". Only regular
        // files count, and File.isFile follows symlinks.
        try (Stream<Path> paths = java.nio.file.Files.walk(directory)) {
            return paths.parallel()
                    .map(Path::toFile)
                    .filter(File::isFile)
                    .filter(file -> fileNameFilter.test(directory.relativize(file.toPath()).getName(0) + "/" + file.getName()))
                    .mapToLong(File::length)
                    .sum();
        } catch (UncheckedIOException uioe) {
            throw uioe.getCause();
        }
    }

    public static long sizeVisited(Path directory, Consumer<Path> visited) throws IOException {
        try (Stream<Path> paths = java.nio.file.Files.walk(directory)) {
            // The consumer is called for every walked path, including the root and subdirectories,
            // from parallel threads in no fixed order, so it must tolerate concurrent calls; only
            // regular-file lengths are summed.
            return paths.parallel()
                    .peek(visited)
                    .map(Path::toFile)
                    .filter(File::isFile)
                    .mapToLong(File::length)
                    .sum();
        } catch (UncheckedIOException uioe) {
            throw uioe.getCause();
        }
    }

    public static void unzip(Path source, Path targetDir) throws IOException {
        // Any existing target is removed first, so the result holds only the archive's contents;
        // createDirectory fails if the target's parent does not exist.
        deleteRecursively(targetDir);
        java.nio.file.Files.createDirectory(targetDir);

        try (ZipFile zipFile = new ZipFile(source.toFile())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();

                Path entryDest = targetDir.resolve(name);
                // refuse entries that would be written outside the target directory
                if (!entryDest.normalize().startsWith(targetDir.normalize())) {
                    throw new IOException("Zip entry is outside of the target directory: " + name);
                }
                // zip directory entries always end in '/'
                if (name.endsWith("/") || name.endsWith(File.separator)) {
                    java.nio.file.Files.createDirectories(entryDest);
                    continue;
                }

                Path parent = entryDest.getParent();
                if (parent != null) {
                    java.nio.file.Files.createDirectories(parent);
                }
                // newOutputStream creates or truncates the file, so if an archive lists the same
                // name twice, the last entry wins.
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = java.nio.file.Files.newOutputStream(entryDest)) {
                    in.transferTo(out);
                }
            }
        }
    }

    public static long totalMemorySize() {
        // The cast fails with ClassCastException if the platform bean does not implement the
        // extended com.sun.management interface; the swap variant below turns any Throwable into 0
        // instead.
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
    }

    public static long totalSwapSize() {
        try {
            return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalSwapSpaceSize();
        } catch (Throwable tr) {
            return 0;
        }
    }

    public static boolean isValidPath(String path) {
        // The root alone is valid; every other path is checked for forbidden characters, control
        // characters and repeated separators, then segment by segment.
        if (path.equals("/")) {
            return true;
        }

        if (path.isEmpty()) {
            return false;
        }

        if (path.codePoints().anyMatch(invalidPathChars::contains)) {
            return false;
        }

        // control characters
        if (path.codePoints().anyMatch(ch -> ch < 0x20)) {
            return false;
        }

        if (path.contains(Constants.SLASH_STRING.repeat(2))) {
            return false;
        }

        // The leading separator is removed so the first segment is not empty; split also drops
        // trailing empty strings, so a trailing separator adds no segment.
        String localPath = path.startsWith(Constants.SLASH_STRING) ? path.substring(1) : path;
        String[] parts = localPath.split(Constants.SLASH_STRING);
        // Rejects any segment ending in a dot, such as "b." in "/a/b.", which already covers "."
        // and "..".
        if (Arrays.stream(parts).anyMatch(p -> p.endsWith("."))) {
            return false;
        }

        // allMatch is true on no characters, so an empty segment is rejected here too, along with
        // all-dot segments.
        if (Arrays.stream(parts).anyMatch(p -> p.codePoints().allMatch(ch -> ch == '.'))) {
            return false;
        }

        // A segment with trailing whitespace, as in "/a /b", is invalid; leading whitespace is
        // allowed.
        if (Arrays.stream(parts).anyMatch(p -> !p.equals(p.stripTrailing()))) {
            return false;
        }

        // Each segment is checked separately, so "/docs/con.txt" fails on its last segment.
        if (Arrays.stream(parts).anyMatch(p -> reservedWindowsNames.matcher(p).matches())) {
            return false;
        }

        return true;
    }

    public static String baseName(String path) {
        // One trailing separator is dropped, then everything from the last separator onward is
        // kept, separator included: "/a/b/" gives "/b", while a name with no separator is returned
        // whole.
        String p = path.endsWith(Constants.SLASH_STRING) ? path.substring(0, path.length() - 1) : path;
        if (!p.contains(Constants.SLASH_STRING)) {
            return p;
        } else {
            return p.substring(p.lastIndexOf(Constants.SLASH_STRING));
        }
    }

    private static void logHeapUsage() {
        // Byte counts are divided down to whole megabytes with integer division; if the maximum
        // heap is undefined, getMax returns -1, which prints as 0.
        MemoryUsage memHeap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        Loggers.systemLogger.info("Initial Heap: %d MB%n", memHeap.getInit() / 1024 / 1024);
        Loggers.systemLogger.info("Used Heap: %d MB%n", memHeap.getUsed() / 1024 / 1024);
        Loggers.systemLogger.info("Max Heap: %d MB%n", memHeap.getMax() / 1024 / 1024);
        Loggers.systemLogger.info("Committed Heap: %d MB%n", memHeap.getCommitted() / 1024 / 1024);
    }
}
