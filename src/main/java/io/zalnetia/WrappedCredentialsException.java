/*
 * Checked exception that can be thrown alone or wrap another exception as its cause.
 */
package io.zalnetia;

public class WrappedCredentialsException extends Exception{
    public WrappedCredentialsException() {
        super();
    }

    public WrappedCredentialsException(Exception e) {
        super(e);
    }
}
