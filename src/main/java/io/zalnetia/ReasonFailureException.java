/*
 * Checked exception whose getMessage returns the stored reason; CloudObjectCleaner throws it when
 * parsing rejects saved data.
 */
package io.zalnetia;

public class ReasonFailureException extends Exception {

	private static final long serialVersionUID = -2796739449221575355L;
	private String reason;

	public ReasonFailureException() {

	}

	public ReasonFailureException(String reason) {
		this.reason = reason;
	}

	@Override
	public String getMessage() {
		return reason;
	}

}
