/*
 * Checked exception that always carries a message.
 */
package io.zalnetia;

public class RetryException extends Exception {

	private static final long serialVersionUID = 3986370019320280874L;

	public RetryException(String s) {
		super(s);
	}

}
