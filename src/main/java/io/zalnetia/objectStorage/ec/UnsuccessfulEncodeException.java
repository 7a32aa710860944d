/*
 * Unchecked counterpart of UnsuccessfulDecodeException, so encode failures need no throws clause;
 * bad parameters get their own subclass.
 */
package io.zalnetia.objectStorage.ec;

public class UnsuccessfulEncodeException extends RuntimeException {
    public UnsuccessfulEncodeException(Throwable cause) {
        super(cause);
    }

    public UnsuccessfulEncodeException(String message) {
        super(message);
    }

    public static class InvalidParametersException extends UnsuccessfulEncodeException {
        public InvalidParametersException(String message) {
            super(message);
        }
    }
}
