/*
 * Collects formatted lines of text in memory for one report type, then writes them all at once to
 * a .log file in the report directory, named after that type. Lines build up through appendLine,
 * and nothing reaches the disk until save is called.
 */
package io.zalnetia.common.report;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.common.AppDirs;
import io.zalnetia.common.Loggers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * define report class.
 */
public class Report {

    private final ReportType type;
    private final StringBuilder content = new StringBuilder();

    public Report(ReportType type) {
        this.type = type;
    }

    @SuppressFBWarnings(
            value = "FORMAT_STRING_MANIPULATION",
            justification = "All callers pass a literal format; the values reported are arguments")
    public void appendLine(String line, Object... args) {
        // line is used as a format string, so a literal percent sign must be written as %%. A
        // mismatch between the format and args throws here.
        String formattedLine = String.format(line, args);
        content.append(formattedLine).append("\n");
    }

    public String getFileName() {
        return type.getFileName();
    }

    public static Path getLogPath(String fileName) {
        // For a file name "usage", the result is the report directory resolved with "usage.log".
        return AppDirs.getReportDir().resolve(fileName + ".log");
    }

    public void save() {
        Path path = getLogPath(getFileName());
        // Files.writeString does not create missing parent directories, so the directory is
        // prepared before writing.
        AppDirs.ensureDirectory(path.getParent());

        try {
            // Each save replaces the whole file with the content gathered so far. The content
            // keeps growing, so a second save rewrites the earlier lines along with the new ones.
            Files.writeString(path, content.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A write failure is only logged: the caller is not told, and the content stays in
            // memory.
            Loggers.systemLogger.error("Cannot save report into file", e);
        }
    }

}
