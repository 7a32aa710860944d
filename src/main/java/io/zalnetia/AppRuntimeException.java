/*
 * Unchecked exception that carries only a message.
 */
package io.zalnetia;

public class AppRuntimeException extends RuntimeException {
    public AppRuntimeException(String message) {
        super(message);
    }
}
