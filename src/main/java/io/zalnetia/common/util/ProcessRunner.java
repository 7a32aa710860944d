/*
 * Starts external commands with ProcessBuilder and blocks until they exit, in three styles: all
 * I/O inherited, stdout inherited with optional stderr merging and stdin closing, or stdout
 * captured as a string. Overloads without a path pass null, which leaves the child in this
 * process's working directory. Each variant logs an IOException or InterruptedException together
 * with the command line, then rethrows the same exception. The exit status that waitFor returns is
 * never read.
 */
package io.zalnetia.common.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.common.Loggers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.stream.Collectors;

@SuppressFBWarnings(value = "COMMAND_INJECTION", justification = "Callers pass constant commands, installation-directory scripts and paths, and the script.txt commands of the update package (as trusted as the update's own binaries); none pass request or cloud data")
public class ProcessRunner {
    public static void run(final String... command) throws IOException, InterruptedException {
        run(null, command);
    }

    public static void run(
            final Path workingDirectory,
            final String... command) throws IOException, InterruptedException {
        try {
            final ProcessBuilder processBuilder = new ProcessBuilder();
            if (workingDirectory != null) {
                processBuilder.directory(workingDirectory.toFile());
            }
            // The child shares this JVM's stdin, stdout and stderr, so its output goes straight to
            // this process's console.
            processBuilder.inheritIO();
            processBuilder.command(command);
            processBuilder.start().waitFor();
        } catch (final IOException | InterruptedException wex) {
            Loggers.systemLogger.error("Could not run process of: {}", describeCommand(command), wex);
            throw wex;
        }
    }

    public static void run(
            final boolean mergeErrorStreams,
            final boolean closeInput,
            final String... command) throws IOException, InterruptedException {
        run(null, mergeErrorStreams, closeInput, command);
    }

    public static void run(
            final Path workingDirectory,
            final boolean mergeErrorStreams,
            final boolean closeInput,
            final String... command) throws IOException, InterruptedException {
        try {
            final ProcessBuilder processBuilder = new ProcessBuilder();
            if (workingDirectory != null) {
                processBuilder.directory(workingDirectory.toFile());
            }
            // When true, stderr is sent with stdout to the inherited output; when false, it stays
            // a pipe to this process.
            processBuilder.redirectErrorStream(mergeErrorStreams);
            processBuilder.command(command);

            processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            final Process process = processBuilder.start();
            // Stdin is a pipe here; closing it gives the child end-of-file at once, for commands
            // that would otherwise wait for input.
            if (closeInput) {
                process.getOutputStream().close();
            }
            process.waitFor();
        } catch (final IOException | InterruptedException wex) {
            Loggers.systemLogger.error("Could not run process of: {}", describeCommand(command), wex);
            throw wex;
        }
    }

    public static String runAndCapture(
            final boolean mergeErrorStreams,
            final boolean closeInput,
            final String... command) throws IOException, InterruptedException {
        return runAndCapture(null, mergeErrorStreams, closeInput, command);
    }

    public static String runAndCapture(
            final Path workingDirectory,
            final boolean mergeErrorStreams,
            final boolean closeInput,
            final String... command) throws IOException, InterruptedException {
        try {
            final ProcessBuilder processBuilder = new ProcessBuilder();
            if (workingDirectory != null) {
                processBuilder.directory(workingDirectory.toFile());
            }
            processBuilder.redirectErrorStream(mergeErrorStreams);
            processBuilder.command(command);

            // This is ignored when mergeErrorStreams is true, because stderr is then captured
            // along with stdout; otherwise stderr goes to this JVM's stderr.
            processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
            final Process process = processBuilder.start();
            if (closeInput) {
                process.getOutputStream().close();
            }

            // Output is read to the end before waitFor because a child that fills the pipe buffer
            // blocks, and waiting first would never return. Lines are joined with the platform
            // separator, which drops the final newline, and bytes are decoded with the default
            // charset.
            final String capturedOutput = new BufferedReader(new InputStreamReader(process.getInputStream())).lines()
                    .collect(Collectors.joining(System.lineSeparator()));
            process.waitFor();

            return capturedOutput;
        } catch (final IOException | InterruptedException wex) {
            Loggers.systemLogger.error("Could not run process and capture output of: {}", describeCommand(command),
                    wex);
            throw wex;
        }
    }

    private static String describeCommand(final String[] command) {
        // For example, {"ls", "-l"} becomes "[ ls , -l ]".
        return "[ " + String.join(" , ", command) + " ]";
    }
}
