/*
 * Checked exception for a namespace lookup, with an optional message.
 */
package io.zalnetia;

public class NamespaceNotFoundException extends Exception {

	public NamespaceNotFoundException() {
	}

    public NamespaceNotFoundException(String error) {
        super(error);
    }

}
