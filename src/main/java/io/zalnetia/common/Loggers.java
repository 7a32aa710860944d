/*
 * Sets up the application's named Log4j loggers once, in a static initialiser, and exposes them as
 * constants. The logFolder system property is set to the logs directory before any logger is
 * fetched here, old single-file error and fragment logs are moved into subfolders, and only then
 * are errorLogger and fragmentLogger fetched. setLogLevel later changes the level of six of these
 * loggers in the live configuration, and getAppenders lists its appenders.
 */
package io.zalnetia.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

public class Loggers {

	public static final Logger systemLogger;
	public static final Logger userLogger;
	public static final Logger s3Logger;
	public static final Logger rollbackLogger;
	public static final Logger cliLogger;
	public static final Logger updaterLogger;
	public static final Logger trayLogger;
	public static final Logger mergeLogger;
	public static final Logger ioFileSystemLogger;
	public static final Logger ioS3Logger;
	public static final Logger ioDataSyncLogger;
	public static final Logger ioFrontEndLogger;
	public static final Logger errorLogger;
	public static final Logger fragmentLogger;
	/** The S3 interface's work log. */
	public static final Logger LOG;
	/** The S3 interface's request log; requestLogger is the same logger. */
	public static final Logger REQUEST_LOG;
	public static final Logger requestLogger;

	static {
		// Set before the first getLogger call in this block, so a configuration read at that point
		// can resolve the logs directory under the name logFolder.
		System.setProperty("logFolder", AppDirs.getLogsDir().toString());

		systemLogger = LogManager.getLogger("systemLogger");
		userLogger = LogManager.getLogger("userLogger");
		s3Logger = LogManager.getLogger("s3Logger");
		rollbackLogger = LogManager.getLogger("rollbackLogger");
		cliLogger = LogManager.getLogger("cliLogger");
		updaterLogger = LogManager.getLogger("updaterLogger");
		trayLogger = LogManager.getLogger("trayLogger");
		mergeLogger = LogManager.getLogger("mergeLogger");
		ioFileSystemLogger = LogManager.getLogger("ioFileSystemLogger");
		ioS3Logger = LogManager.getLogger("ioS3Logger");
		ioDataSyncLogger = LogManager.getLogger("ioDataSyncLogger");
		ioFrontEndLogger = LogManager.getLogger("ioFrontEndLogger");

		// Runs after systemLogger is assigned, since failures are reported through it, and before
		// errorLogger and fragmentLogger are fetched.
		migrateLegacyLogs();

		errorLogger = LogManager.getLogger("errorLogger");
		fragmentLogger = LogManager.getLogger("fragmentLogger");

		// Aliases, not new loggers: LOG is s3Logger and both request fields are ioS3Logger, so a
		// level change on ioS3Logger applies to them too.
		LOG = s3Logger;
		REQUEST_LOG = ioS3Logger;
		requestLogger = ioS3Logger;
	}

	/**
	 * Only these six logger entries change, and the others keep their configured level. When a
	 * name has no entry of its own, getLoggerConfig falls back to the nearest parent entry, often
	 * the root, and that entry takes the new level. updateLoggers makes existing Logger objects
	 * pick up the change.
	 */
	public static void setLogLevel(Level level) {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = context.getConfiguration();

		setLoggerLevel(configuration, "systemLogger", level);
		setLoggerLevel(configuration, "mergeLogger", level);
		setLoggerLevel(configuration, "ioFileSystemLogger", level);
		setLoggerLevel(configuration, "ioS3Logger", level);
		setLoggerLevel(configuration, "ioDataSyncLogger", level);
		setLoggerLevel(configuration, "ioFrontEndLogger", level);

		context.updateLoggers();
	}

	private static void setLoggerLevel(Configuration configuration, String loggerName, Level level) {
		configuration.getLoggerConfig(loggerName).setLevel(level);
	}

	/**
	 * Moves errors.log to errors/zalnetia.log and fragments.log to fragments/zalnetia.log, overwriting
	 * any existing target. Failures are logged and not thrown, so class initialisation still
	 * completes.
	 */
	private static void migrateLegacyLogs() {
		// The logs folder is created first so the checks and moves below have a parent, and each
		// move creates its target subfolder just before it runs.
		Path logsDir = AppDirs.getLogsDir();
		AppDirs.ensureDirectory(logsDir);
		File errorsFile = logsDir.resolve("errors.log").toFile();
		if(errorsFile.exists()) {
			try {
				AppDirs.ensureDirectory(logsDir.resolve("errors"));
				File newErrorFile = logsDir.resolve("errors").resolve("zalnetia.log").toFile();
				Files.move(errorsFile.toPath(), newErrorFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				Loggers.systemLogger.error("Failed to migrate errors log file", e);
			}
		}
		File fragmentsFile = logsDir.resolve("fragments.log").toFile();
		if(fragmentsFile.exists()) {
			try {
				AppDirs.ensureDirectory(logsDir.resolve("fragments"));
				File newFragmentFile = logsDir.resolve("fragments").resolve("zalnetia.log").toFile();
				Files.move(fragmentsFile.toPath(), newFragmentFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				Loggers.systemLogger.error("Failed to migrate fragments log file", e);
			}
		}
	}

	/**
	 * Returns the appenders of the whole current configuration, not only those used by the loggers
	 * in this class.
	 */
	public static Collection<Appender> getAppenders() {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = context.getConfiguration();
		return configuration.getAppenders().values();
	}
}
