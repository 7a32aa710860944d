package io.zalnetia.common.userErrors;

/**
 * A user error with a detail, the failure that caused it, and a third detail (such as the name of
 * a test report) that callers hand on apart from the message.
 */
public class UserErrorWithCauseAndDetail extends UserError {

	private final String testReportName;

	public UserErrorWithCauseAndDetail(UserErrorType type) {
		this(type, null);
	}

	public UserErrorWithCauseAndDetail(UserErrorType type, String detail) {
		super(type, detail);
		this.testReportName = null;
	}

	public UserErrorWithCauseAndDetail(UserErrorType type, String detail, Throwable cause) {
		this(type, detail, cause, null);
	}

	public UserErrorWithCauseAndDetail(UserErrorType type, String detail, Throwable cause, String testReportName) {
		super(type, detail, cause);
		this.testReportName = testReportName;
	}

	public String getTestReportName() {
		return testReportName;
	}
}
