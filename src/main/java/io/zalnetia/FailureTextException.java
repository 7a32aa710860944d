/*
 * Checked exception that always carries a message passed to the superclass.
 */
package io.zalnetia;

public class FailureTextException extends Exception {

	private static final long serialVersionUID = -8037327490696238007L;

	public FailureTextException(String message) {
		super(message);
	}
}
