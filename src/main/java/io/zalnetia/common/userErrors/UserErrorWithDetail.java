package io.zalnetia.common.userErrors;

import io.zalnetia.common.UserMessages;

/**
 * A user error whose detail fills the message, and which may name a report file that holds more.
 */
public class UserErrorWithDetail extends UserError {

	private final String reportFile;

	public UserErrorWithDetail(UserErrorType type) {
		this(type, null);
	}

	public UserErrorWithDetail(UserErrorType type, String detail) {
		this(type, detail, null);
	}

	public UserErrorWithDetail(UserErrorType type, String detail, String reportFile) {
		super(type, detail);
		this.reportFile = reportFile;
	}

	public String getReportFile() {
		return reportFile;
	}

	@Override
	public String getFormattedMessage() {
		String text = super.getFormattedMessage();
		return reportFile == null ? text : text + "\n" + String.format(UserMessages.checkDetailsIn, reportFile);
	}
}
