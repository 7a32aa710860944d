/*
 * An unchecked exception for invalid state that carries only a message.
 */
package io.zalnetia;

public class InvalidStateException extends RuntimeException {
    public InvalidStateException(final String msg) {
        super(msg);
    }
}
