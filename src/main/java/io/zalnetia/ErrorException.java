/*
 * Checked exception with an optional message passed to the superclass.
 */
package io.zalnetia;

public class ErrorException extends Exception {

	public ErrorException() {
	}

	public ErrorException(String error) {
		super(error);
	}

}
