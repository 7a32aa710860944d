/*
 * Interactive prompt helpers that read a value through LineInput, check it, print why it was
 * rejected and ask again until it passes. Every prompt returns null as soon as LineInput returns
 * null, so callers must treat null as abandoned input rather than as an empty value. Several
 * prompts pass a CompletionType so LineInput can offer completions for files, sources, object
 * paths, times and dates. The remaining static helpers parse or normalize text: week-day and
 * number lists, object paths, volume names, instants and job-run feedback.
 */
package io.zalnetia.cli;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.cli.console.LineInput;
import io.zalnetia.cli.node.CompletionType;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.FeJobRunFeedback;
import io.zalnetia.common.model.FeWeekDay;
import io.zalnetia.common.model.location.FeJobSourceBase;
import io.zalnetia.common.util.LocalTimeUtil;
import io.zalnetia.common.util.NetworkValidator;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

public class CliPrompts {
    /**
     * Offers defaultValue with no completion type and repeats the prompt while the answer is
     * blank.
     */
    public static String promptString(CLIClient client, String name, String defaultValue) {
        String value;
        do {
            value = LineInput.readWithCompletion(name, defaultValue, null);
            if (value == null) {
                return null;
            }
            if (value.isBlank()) {
                client.printLine("%s cannot be empty", name);
            }
        } while (value.isBlank());
        return value;
    }

    /**
     * This overload reads through readSecret and has no default; blank answers are rejected the
     * same way.
     */
    public static String promptString(CLIClient client, String name) {
        String value;
        do {
            value = LineInput.readSecret(name);
            if (value == null) {
                return null;
            }
            if (value.isBlank()) {
                client.printLine("%s cannot be empty", name);
            }
        } while (value.isBlank());
        return value;
    }

    /**
     * Input is rejected only when avoidZero is true and it starts with avoidedStart; blank input
     * is accepted. For example, with avoidZero true and avoidedStart "/", "/data" prompts again
     * and "data" is returned. The message is the same for any avoidedStart.
     */
    public static String promptStringNotStartingWith(CLIClient client, String name, String defaultValue,
                                                     boolean avoidZero, String avoidedStart) {
        String value;
        do {
            value = LineInput.readWithCompletion(name, defaultValue, null);
            if (value == null) {
                return null;
            }
            if (avoidZero && value.startsWith(avoidedStart)) {
                client.printLine("Path must be relative");
                value = null;
            }
        } while (value == null);
        return value;
    }

    /**
     * Input starting with the platform's name separator is rejected. Anything Path.of accepts is
     * returned, and unlike promptFilePath, blank input is not rejected here.
     */
    public static Path promptPath(CLIClient client, String name, String defaultValue) {
        String path;
        do {
            if ((path = LineInput.readWithCompletion(name, defaultValue, null)) == null) {
                return null;
            }
            if (path.startsWith(File.separator)) {
                client.printLine("Path must be relative");
            } else {
                try {
                    return Path.of(path);
                } catch (InvalidPathException e) {
                    client.printLine("Must be a valid path");
                }
            }
        } while (true);
    }

    /**
     * Uses file-system completion and, unlike promptPath, accepts absolute paths but rejects blank
     * input.
     */
    public static Path promptFilePath(CLIClient client, String name, String defaultValue) {
        String path;
        do {
            path = LineInput.readWithCompletion(name, defaultValue, CompletionType.FILE_SYSTEM);
            if (path == null) {
                return null;
            }
            if (path.isBlank()) {
                client.printLine("%s cannot be empty", name);
            } else {
                try {
                    return Path.of(path);
                } catch (InvalidPathException e) {
                    client.printLine("Must be a valid path");
                }
            }
        } while (true);
    }

    public static String promptSource(CLIClient client, String name, String defaultValue) {
        String value;
        do {
            value = LineInput.readWithCompletion(name, defaultValue, CompletionType.SOURCE);
            if (value == null) {
                return null;
            }
            if (value.isBlank()) {
                client.printLine("%s cannot be empty", name);
            }
        } while (value.isBlank());
        return value;
    }

    public static String promptShareName(CLIClient client, String defaultValue) {
        String name;
        // The same text serves as the body of the regex character class and as the text of the
        // rejection message. Its backslashes make the class match a double quote, slash,
        // backslash, square brackets, colon, pipe, angle brackets, plus, equals, semicolon, comma,
        // question mark and asterisk.
        String abstractDir = "\"/\\\\\\[\\]:\\|<>+=;,\\?\\*";
        // String.matches must cover the whole name, hence the leading and trailing ".*". For
        // example, "my:share" is rejected and "myshare" is accepted.
        String regex = ".*[%s].*".formatted(abstractDir);
        do {
            name = LineInput.readWithCompletion("Share name", defaultValue, null);
            if (name == null) {
                return null;
            }
            if (name.isBlank()) {
                client.printLine("Share name cannot be empty");
                name = null;
            } else if (name.matches(regex)) {
                client.printLine("Share name cannot contain %s", abstractDir);
                name = null;
            }
        } while (name == null);
        return name;
    }

    /**
     * Uses object completion and rejects blank input. The answer goes through normalizePath, so
     * "vol/dir/" is returned as "/vol/dir".
     */
    public static String promptObjectPath(CLIClient client, String name, String defaultValue) {
        String value;
        do {
            value = LineInput.readWithCompletion(name, defaultValue, CompletionType.OBJECT);
            if (value == null) {
                return null;
            }
            if (value.isBlank()) {
                client.printLine("%s cannot be empty", name);
            }
        } while (value.isBlank());
        return normalizePath(value);
    }

    /**
     * Reads through readLine with no default and no completion.
     */
    public static String promptVerificationCode(CLIClient client) {
        String value;
        do {
            value = LineInput.readLine("Verification code");
            if (value == null) {
                return null;
            }
            if (value.isBlank()) {
                client.printLine("Verification code cannot be empty");
            }
        } while (value.isBlank());
        return value;
    }

    /**
     * Text that LocalTimeUtil.parseTime cannot parse prints a message and asks again.
     */
    public static LocalTime promptTime(CLIClient client, String name, String defaultValue) {
        String value;
        do {
            value = LineInput.readWithCompletion(name, defaultValue, CompletionType.TIME);
            if (value == null) {
                return null;
            }
            if (value.isBlank()) {
                client.printLine("%s cannot be empty", name);
            } else {
                try {
                    return LocalTimeUtil.parseTime(value);
                } catch (ParseException e) {
                    client.printLine("Invalid time format");
                }
            }
        } while (true);
    }

    /**
     * Validation goes through NetworkValidator.parsePort, so only values it accepts are returned;
     * its exception message is shown as the reason for rejection.
     */
    public static Integer promptNumber(CLIClient client, String name, String defaultValue) {
        String number;
        do {
            number = LineInput.readWithCompletion(name, defaultValue, null);
            if (number == null) {
                return null;
            }
            if (number.isBlank()) {
                client.printLine("Value cannot be empty");
            } else {
                try {
                    return NetworkValidator.parsePort(number);
                } catch (IllegalArgumentException e) {
                    client.printLine(e.getMessage());
                }
            }
        } while (true);
    }

    /**
     * The default is offered as decimal text. For example, "0" gets "Value must be positive",
     * "abc" or a number beyond the int range gets "Bad value", and "7" returns 7.
     */
    public static Integer promptPositiveInt(CLIClient client, String name, int defaultValue) {
        String input;
        int retentionNum;
        do {
            input = LineInput.readWithCompletion(name, Integer.toString(defaultValue), null);
            if (input == null) {
                return null;
            }
            if (input.isBlank()) {
                client.printLine("Value cannot be empty");
                continue;
            }
            try {
                retentionNum = Integer.parseInt(input);
                if (retentionNum < 1) {
                    client.printLine("Value must be positive");
                    continue;
                }
                return retentionNum;
            } catch (NumberFormatException e) {
                client.printLine("Bad value '%s'", input);
            }
        } while (true);
    }

    public static Instant promptDateTime(CLIClient client, String name, String defaultValue) {
        String time;
        do {
            time = LineInput.readWithCompletion(name, defaultValue, CompletionType.DATE_TIME);
            if (time == null) {
                return null;
            }
            if (time.isBlank()) {
                client.printLine("%s cannot be empty", name);
                continue;
            }
            try {
                // The parsed local date-time is turned into an Instant through its epoch
                // milliseconds; an IllegalArgumentException prompts again.
                return Instant.ofEpochMilli(LocalTimeUtil.parseDateTime(time).getEpochMillis());
            } catch (IllegalArgumentException e) {
                client.printLine("Bad local time format '%s'", time);
            }
        } while (true);
    }

    public static LocalDate promptDate(CLIClient client, String name, String defaultValue) {
        String time;
        do {
            time = LineInput.readWithCompletion(name, defaultValue, CompletionType.DATE);
            if (time == null) {
                return null;
            }
            if (time.isBlank()) {
                client.printLine("%s cannot be empty", name);
                continue;
            }
            try {
                return LocalTimeUtil.parseDate(time);
            } catch (ParseException e) {
                client.printLine("Time format must be dd/mm/yyyy");
            }
        } while (true);
    }

    /**
     * Lowercases the input and splits it on single spaces. Every token must be recognized by
     * FeWeekDay.fromValue, or the whole result is null. Duplicate days are kept in input order.
     */
    public static List<FeWeekDay> parseWeekDays(String input) {
        List<FeWeekDay> days = new LinkedList<>();
        for (String s : input.toLowerCase().split(" ")) {
            FeWeekDay day = FeWeekDay.fromValue(s);
            if (day == null) {
                return null;
            }
            days.add(day);
        }

        return days;
    }

    /**
     * Note the parameter order: defaultValue comes before name. An IllegalArgumentException raised
     * while parsing is reported as a bad day format and the prompt repeats.
     */
    public static List<FeWeekDay> promptWeekDays(CLIClient client, String defaultValue, String name) {
        String weekDays;
        do {
            weekDays = LineInput.readWithCompletion(name, defaultValue, null);
            if (weekDays == null) {
                return null;
            }
            // the last input becomes the default of the next prompt
            defaultValue = weekDays;
            if (weekDays.isBlank()) {
                client.printLine("You must specify a list of days.");
                continue;
            }
            try {
                List<FeWeekDay> days = parseWeekDays(weekDays);
                if (days == null) {
                    client.printLine("List of days cannot be parsed");
                    continue;
                }
                return days;
            } catch (IllegalArgumentException e) {
                client.printLine("Bad day format");
            }
        } while (true);
    }

    /**
     * For example, with maxNumber 5: "1 3" returns [1, 3]; "0 2" prints the range message from
     * parseNumbers followed by the generic one; "a" prints "Bad number format".
     */
    public static List<Integer> promptNumbers(CLIClient client, String name, int maxNumber) {
        String input;
        do {
            input = LineInput.readLine(name);
            if (input == null) {
                return null;
            }
            if (input.isBlank()) {
                client.printLine("You must specify a list of numbers.");
                continue;
            }
            try {
                List<Integer> numbers = parseNumbers(client, input, maxNumber);
                if (numbers == null) {
                    client.printLine("List of numbers cannot be parsed");
                    continue;
                }
                return numbers;
            } catch (NumberFormatException e) {
                client.printLine("Bad number format");
            }
        } while (true);
    }

    /**
     * Each space-separated token must parse as an int in the range 1 to maxNumber. The first
     * failure prints its reason and returns null, and a non-numeric token throws
     * NumberFormatException to the caller.
     */
    private static List<Integer> parseNumbers(CLIClient client, String input, int maxNumber) {

        List<Integer> numbers = new LinkedList<>();
        for (String s : input.split(" ")) {
            int num = Integer.parseInt(s);
            if (num <= 0) {
                client.printLine("Number must be greater than zero");
                return null;
            }
            if (num > maxNumber) {
                client.printLine("Number must be less than or equal to " + maxNumber);
                return null;
            }
            numbers.add(num);
        }
        return numbers;
    }

    public static FeJobSourceBase promptJobSource(CLIClient client, String name, List<FeJobSourceBase> sources) {
        do {
            // The table is shown only when there is more than one source to choose from.
            if (sources.size() > 1) {
                TextTable table = new TextTable(4);
                table.addCell("Name")
                    .addCell("Type")
                    .addCell("Usage number")
                    .addCell("Connection state")
                    .endRow();
                for (FeJobSourceBase source : sources) {
                    source.appendTo(table);
                }
                client.print(table.toString());
                client.print("Select a job source from the list above");
            }
            // The previous answer becomes the default of the next prompt, so a mistyped name comes
            // back ready to edit.
            name = promptSource(client, "Job source name", name);
            if (name == null) {
                return null;
            }
            String value = name.trim();
            FeJobSourceBase source = null;
            for (FeJobSourceBase candidate : sources) {
                // Matching is exact and case-sensitive against the trimmed input; the first source
                // with that name wins.
                if (candidate.getName().equals(value)) {
                    source = candidate;
                    break;
                }
            }
            if (source != null) {
                return source;
            } else {
                client.printLine("Job source '%s' not found", name);
            }
        } while (true);
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN",
            justification = "Only splits the CLI user's path argument into names; no file is opened")
    public static String getVolumeName(String path) {
        Path actualPath = Paths.get(path);
        if (actualPath.getNameCount() == 0) {
            throw new IllegalArgumentException("Path must begin with volume name");
        }
        return actualPath.getName(0).toString();
    }

    /**
     * Adds a leading slash if there is none and strips one trailing slash, except from the root
     * itself. For example, "vol/dir/" becomes "/vol/dir", "/" stays "/", and "vol//" becomes
     * "/vol/".
     */
    public static String normalizePath(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        int index = path.lastIndexOf("/");
        if (index > 0 && index == path.length() - 1) {
            path = path.substring(0, index);
        }
        return path;
    }

    /**
     * Stream.toList returns an unmodifiable list.
     */
    public static List<String> normalizePaths(List<String> paths) {
        return paths.stream()
                .map(CliPrompts::normalizePathText)
                .toList();
    }

    public static String normalizePathText(String path) {
        return normalizePath(path);
    }

    /**
     * Null passes through. Otherwise the conversion matches promptDateTime, but parse failures
     * propagate to the caller instead of prompting again.
     */
    public static Instant parseInstant(String str) {
        if (str == null) {
            return null;
        }
        return Instant.ofEpochMilli(LocalTimeUtil.parseDateTime(str).getEpochMillis());
    }

    /**
     * Null passes through. An unrecognized value throws with the accepted values listed, taken
     * from getValue of every constant.
     */
    public static FeJobRunFeedback parseJobRunFeedback(String str) {
        if (str == null) {
            return null;
        }
        FeJobRunFeedback feedback = FeJobRunFeedback.fromValue(str);
        if (feedback == null) {
            throw new IllegalArgumentException(String.format("Bad job run result, must be one of %s",
                    Stream.of(FeJobRunFeedback.values())
                            .map(FeJobRunFeedback::getValue)
                            .toList()));
        }
        return feedback;
    }
}
