/*
 * Unchecked IllegalStateException subtype that carries a message.
 */
package io.zalnetia;

public class StateException extends IllegalStateException {

	public StateException(String s) {
		super(s);
	}
}
