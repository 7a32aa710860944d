/*
 * Checked exception holding a plain message; the no-argument constructor delegates to the message
 * constructor.
 */
package io.zalnetia.core.general.exceptions;

public class MessageException extends Exception {
    private static final long serialVersionUID = 7112679485714658245L;

    public MessageException() {
        this("");
    }

    public MessageException(String message) {
        super(message);
    }
}
