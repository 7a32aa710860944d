package io.zalnetia.common.userErrors;

import java.util.Arrays;

/**
 * An error meant for the user: a type whose message format takes the detail, and an optional
 * message that replaces the formatted text.
 */
public class UserError extends Exception {

	private final UserErrorType type;
	private final String detail;
	private final String message;
	private final boolean debugMode;

	public UserError(UserErrorType type) {
		this(type, (String) null);
	}

	public UserError(UserErrorType type, String detail) {
		this(type, detail, (String) null);
	}

	public UserError(UserErrorType type, Throwable cause) {
		this(type, null, cause);
	}

	public UserError(UserErrorType type, String detail, String message) {
		super(message);
		this.type = type;
		this.detail = detail;
		this.message = message;
		this.debugMode = false;
	}

	public UserError(UserErrorType type, String detail, Throwable cause) {
		super(cause);
		this.type = type;
		this.detail = detail;
		this.message = null;
		this.debugMode = false;
	}

	public UserError(UserErrorType type, boolean debugMode, int limit) {
		this(type, null, debugMode, limit);
	}

	/**
	 * debugMode marks an expected error that is only worth a debug log; a limit of zero or more
	 * keeps only that many stack frames.
	 */
	public UserError(UserErrorType type, String detail, boolean debugMode, int limit) {
		super((String) null);
		this.type = type;
		this.detail = detail;
		this.message = null;
		this.debugMode = debugMode;
		if (limit >= 0) {
			StackTraceElement[] trace = getStackTrace();
			setStackTrace(Arrays.copyOf(trace, Math.min(limit, trace.length)));
		}
	}

	public UserErrorType getType() {
		return type;
	}

	public String getDetail() {
		return detail;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * The type's message with the detail put in its place.
	 */
	public String getFormattedMessage() {
		if (type == null) {
			return message != null ? message : detail;
		}
		return String.format(type.getValue(), detail);
	}

	/**
	 * The message given at construction, or else the formatted message.
	 */
	public String getUserMessage() {
		return message != null ? message : getFormattedMessage();
	}

	public String getErrorMessage() {
		return getUserMessage();
	}

	@Override
	public String getMessage() {
		return getUserMessage();
	}
}
