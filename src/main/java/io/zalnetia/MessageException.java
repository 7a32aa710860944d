/*
 * Checked exception whose getMessage returns its own field, which is null for the no-argument
 * constructor.
 */
package io.zalnetia;

public class MessageException extends Exception {

	private String message;

	public MessageException() {
	}

	public MessageException(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
