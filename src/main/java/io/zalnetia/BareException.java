/*
 * Checked exception with no message or fields; callers only catch its type.
 */
package io.zalnetia;

public class BareException extends Exception {

	public BareException() {
	}
}
