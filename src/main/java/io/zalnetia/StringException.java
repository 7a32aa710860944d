/*
 * Checked exception that always carries a message.
 */
package io.zalnetia;

public class StringException extends Exception {

	private static final long serialVersionUID = 9127239501797845332L;

	public StringException(String s) {
		super(s);
	}
}
