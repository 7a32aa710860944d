package io.zalnetia;

/**
 * Checked exception carrying only a message; no cause can be attached here.
 */
public class DatabaseException extends Exception {
	private static final long serialVersionUID = 6143747881894271231L;

	/**
     * Creates a new exception with the given message.
     * @param message the message
     */
    public DatabaseException(String message) {
        super(message);
    }
}
