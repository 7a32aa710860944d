/*
 * A ZalnetiaException for validation errors that carries only a message.
 */
package io.zalnetia;

public class ValidationException extends ZalnetiaException {

    public ValidationException(final String msg) {
        super(msg);
    }
}
