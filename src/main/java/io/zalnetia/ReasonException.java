/*
 * Checked exception whose getMessage returns the stored reason, which is null when constructed
 * without one.
 */
package io.zalnetia;

public class ReasonException extends Exception {

	private static final long serialVersionUID = -6964610138612764601L;
	private String reason;

	public ReasonException() {

	}

	public ReasonException(String reason) {
		this.reason = reason;
	}

	@Override
	public String getMessage() {
		return reason;
	}

}
