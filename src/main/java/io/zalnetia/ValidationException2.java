package io.zalnetia;

public class ValidationException2 extends Exception {

	/**
	 * Checked exception; a message constructor is the only one.
	 */
	public ValidationException2(String s) {
		super(s);
	}

}
