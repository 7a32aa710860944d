/*
 * A Log4j logger that writes each enabled event as a single line to the given PrintStream,
 * followed by a stack trace when there is one. The line holds a timestamp, the thread name, a
 * padded level and the formatted message. Every isEnabled overload makes the same comparison
 * against one threshold level, which setLevel can change while logging goes on. The output stream
 * and formatter are fixed at construction.
 */
package io.zalnetia;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.spi.AbstractLogger;

public class ConsoleLogger extends AbstractLogger {

    private static final long serialVersionUID = 1L;

    private static final char SPACE = ' ';

    private final PrintStream output;
    private final DateTimeFormatter timestampFormatter;
    /**
     * Volatile so that a level set by setLevel on one thread is seen at once by threads that are
     * logging.
     */
    private volatile Level level;

    public ConsoleLogger(PrintStream out, Level level, DateTimeFormatter timestampFormatter) {
        // The logger name is fixed and does not depend on the caller.
        super("BasicLogger", null);
        // Null arguments fail here with NullPointerException rather than later during logging.
        this.output = Objects.requireNonNull(out);
        this.level = Objects.requireNonNull(level);
        this.timestampFormatter = Objects.requireNonNull(timestampFormatter);
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, Message message, Throwable t) {
        // Log4j gives more severe levels smaller intLevel values (ERROR 200, WARN 300, INFO 400,
        // DEBUG 500). So an event passes when its value is at most the threshold's: with the
        // threshold at INFO, WARN (300 ≤ 400) is printed and DEBUG (500) is not. All the overloads
        // below apply this same test and ignore their other arguments.
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, CharSequence message, Throwable t) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, Object message, Throwable t) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object... params) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3, Object p4) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8, Object p9) {
        return this.level.intLevel() >= level.intLevel();
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Throwable t) {
        return this.level.intLevel() >= level.intLevel();
    }

    /**
     * The timestamp uses LocalDateTime.now(), so it is local wall-clock time. "%-5s" left-pads the
     * level to five characters, e.g. "INFO" becomes "INFO ", which keeps messages aligned across
     * levels.
     */
    @Override
    public void logMessage(String fqcn, Level level, Marker marker, Message msg, Throwable throwable) {
        String transformed = timestampFormatter.format(LocalDateTime.now()) +
                " [" +
                Thread.currentThread().getName() +
                "] " +
                "%-5s".formatted(level.toString()) +
                " " +
                msg.getFormattedMessage();

        Throwable t;
        Object[] params = msg.getParameters();
        // An explicit throwable takes precedence; the parameter array is only checked when none
        // was passed.
        if (throwable == null && params != null && params.length > 0 && params[params.length - 1] instanceof Throwable) {
            // without an explicit throwable, a trailing Throwable parameter is printed instead
            t = (Throwable) params[params.length - 1];
        } else {
            t = throwable;
        }
        // The message line comes first. The trace is preceded by a single space, so its first line
        // is indented under the message.
        output.println(transformed);
        if (t != null) {
            output.print(SPACE);
            t.printStackTrace(output);
        }
    }

    /**
     * Takes effect for the next isEnabled check on any thread; null is rejected.
     */
    public void setLevel(Level level) {
        this.level = Objects.requireNonNull(level);
    }

}
