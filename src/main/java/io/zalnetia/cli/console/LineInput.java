/*
 * Holds the console's single terminal and two jline readers as static state. One reader takes
 * commands with a CommandCompleter; the other takes prompted values and secrets with a
 * ValueCompleter whose CompletionType is set before each prompt. initialize has to run before any
 * read, group change or close, because every method relies on these fields. The class also
 * provides quote-aware splitting of a command line into arguments, plus prompt helpers for yes/no
 * and single-letter answers.
 */
package io.zalnetia.cli.console;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.node.CompletionType;
import io.zalnetia.common.Loggers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.reader.impl.DefaultParser;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.terminal.impl.DumbTerminal;

public class LineInput {
    private static Terminal terminal;

    private static CommandCompleter commandCompleter;
    private static ValueCompleter pathCompleter;

    private static LineReader lineReader;
    private static LineReader passwordReader;

    private static DefaultParser parser;

    public static void initialize(CLIClient client) {
        try {
            // Without a console (piped or redirected input), the terminal is bound to plain stdin
            // and stdout. Since JDK 22 System.console() is non-null without a terminal too.
            if (System.console() != null && System.console().isTerminal()) {
                terminal = TerminalBuilder.builder()
                        .jansi(true)
                        .build();
            } else {
                // A plain terminal: jline's pty-backed one drops piped lines at end of input.
                terminal = new DumbTerminal("cli", Terminal.TYPE_DUMB, System.in, System.out, null);
            }

            parser = new DefaultParser();
            // Backslashes stay literal instead of escaping the next character, so a Windows path
            // such as C:\data reaches the command unchanged.
            parser.setEscapeChars(null);

            initCommandReader(client);
            initPathReader(client);
        } catch (IOException e) {
            Loggers.cliLogger.error("Terminal initialization error", e);
        }
    }

    /**
     * Calling this again replaces the command completer, and with it the group held in that
     * completer.
     */
    public static void initCommandReader(CLIClient client) {
        commandCompleter = new CommandCompleter(client);

        // With event expansion off, a '!' in typed text, e.g. in a password or a name, is not
        // treated as a history reference.
        lineReader = LineReaderBuilder.builder()
                .terminal(terminal)
                .parser(parser)
                .completer(commandCompleter)
                .option(LineReader.Option.DISABLE_EVENT_EXPANSION, true)
                .build();
    }

    public static void initPathReader(CLIClient client) {
        pathCompleter = new ValueCompleter(client);

        // passwordReader serves readWithCompletion and readSecret alike.
        passwordReader = LineReaderBuilder.builder()
                .terminal(terminal)
                .parser(parser)
                .completer(pathCompleter)
                .option(LineReader.Option.DISABLE_EVENT_EXPANSION, true)
                .build();
    }

    public static String readLine(String prompt) {
        return readWithCompletion(prompt, null, null);
    }

    /**
     * A null type turns value completion off for this prompt. defaultValue pre-fills the edit
     * buffer. Returns null on Ctrl-C or at the end of the input.
     */
    public static String readWithCompletion(String prompt, String defaultValue, CompletionType type) {
        try {
            // The type stays set on the shared completer after this prompt returns.
            pathCompleter.setCompletionType(type);

            String line = passwordReader.readLine(prompt + ": ", null, defaultValue);

            // A value wrapped in single quotes is returned without the quotes
            Pattern pattern = Pattern.compile("^'([^']*)'$");
            // strip is applied only for the test: "  'my file' " yields "my file", while an
            // unquoted line comes back with its spaces. A line with an inner quote, such as 'a'b',
            // does not match and is returned whole.
            Matcher matcher = pattern.matcher(line.strip());

            if (matcher.matches()) {
                return matcher.group(1);
            } else {
                return line;
            }
        } catch (UserInterruptException | EndOfFileException ignored) {
            return null;
        }
    }

    public static String readSecret(String prompt) {
        try {
            // Echoes '*' in place of each typed character.
            return passwordReader.readLine(prompt + ": ", '*');
        } catch (UserInterruptException | EndOfFileException ignored) {
            return null;
        }
    }

    public static Boolean confirm(String prompt, boolean defaultValue) {
        // Yields null on Ctrl-C or at the end of input, so callers get three outcomes: true, false
        // or null.
        String answer = readLine(prompt + (defaultValue ? " [Y/n]" : " [y/N]"));

        if (answer == null) {
            return null;
        } else {
            // Only a single Y, in either case, confirms; "yes" counts as false, and an empty
            // answer takes the default.
            return answer.equalsIgnoreCase("Y") || (answer.isEmpty() && defaultValue);
        }
    }

    public static String askLetter(String prompt, String validLetters) {
        // For "yNc" the valid answers are Y, N and C, and the uppercase N becomes the prefilled
        // default. With no uppercase letter, orElse(0) gives no default.
        List<String> validList = validLetters.toUpperCase().chars().mapToObj(Character::toString).toList();

        char defaultValue = (char) validLetters.chars().filter(Character::isUpperCase).findAny().orElse(0);

        String letter = "";

        // The empty starting value is never valid, so the loop prompts at least once and repeats
        // until the uppercased answer is exactly one valid letter.
        while (!validList.contains(letter)) {
            letter = readWithCompletion(prompt, defaultValue > 0 ? defaultValue + "" : null, null);

            if (letter == null) return null;

            letter = letter.toUpperCase();
        }

        return letter;
    }

    public static String readPlainLine(String prompt) {
        try {
            return lineReader.readLine(prompt + " ");
        } catch (UserInterruptException | EndOfFileException ignored) {
            return null;
        }
    }

    public static GroupType getGroup() {
        return commandCompleter.getGroup();
    }

    public static void setGroup(GroupType group) {
        commandCompleter.setGroup(group);
    }

    public static String[] splitArgs(String input) {
        // A token is a double-quoted run, a single-quoted run or a run of non-spaces, and the
        // quotes are dropped: set --name "my vol" x splits to set, --name, my vol, x. A pair of
        // empty quotes gives an empty argument, and an unclosed quote stays part of its word.
        Pattern pattern = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)");
        Matcher matcher = pattern.matcher(input);

        List<String> elements = new ArrayList<>();

        while (matcher.find()) {
            if (matcher.group(1) != null) {
                elements.add(matcher.group(1));
            } else if (matcher.group(2) != null) {
                elements.add(matcher.group(2));
            } else {
                elements.add(matcher.group(3));
            }
        }

        return elements.toArray(new String[0]);
    }

    public static String ensureLeadingSlash(String str) {
        // An empty string becomes "/".
        if (!str.startsWith("/")) {
            return "/" + str;
        } else {
            return str;
        }
    }

    public static void closeTerminal() {
        try {
            terminal.close();
        } catch (IOException e) {
            Loggers.cliLogger.error("Cannot close terminal", e);
        }
    }
}
