package io.zalnetia;

import org.apache.logging.log4j.Logger;

/**
 * Writes plain messages to a Log4j logger. The two-part forms log both parts on one line, and
 * a debug tag is shown in brackets before the message.
 */
public class AppLogger {

	private final Logger logger;

	public AppLogger(Logger logger) {
		this.logger = logger;
	}

	public void info(String message) {
		logger.info(message);
	}

	public void info(String message, Object... params) {
		logger.info(message, params);
	}

	public void info(String message1, String message2) {
		logger.info("{} {}", message1, message2);
	}

	public void warn(String message) {
		logger.warn(message);
	}

	public void warn(String message1, String message2) {
		logger.warn("{} {}", message1, message2);
	}

	public void error(String message) {
		logger.error(message);
	}

	public void error(String message1, String message2) {
		logger.error("{} {}", message1, message2);
	}

	public void debug(String tag, String message) {
		logger.debug("[{}] {}", tag, message);
	}

	public void debug(String message) {
		logger.debug(message);
	}
}
