/*
 * Checked exception that optionally carries a plain message to the superclass.
 */
package io.zalnetia;

public class BasicException extends Exception {

	public BasicException() {

	}

	public BasicException(String s) {
		super(s);
	}

}
