/*
 * Checked exception with an optional message.
 */
package io.zalnetia;

public class PlainException extends Exception {

	public PlainException() {
	}

	public PlainException(String s) {
		super(s);
	}
}
