/*
 * Checked exception for failed decodes, with three subclasses that separate bad or mismatched
 * parameters, too few blocks and matrix failures, while callers can still catch the base type.
 */
package io.zalnetia.objectStorage.ec;

public class UnsuccessfulDecodeException extends Exception {
    public UnsuccessfulDecodeException(Throwable cause) {
        super(cause);
    }

    public UnsuccessfulDecodeException(String message) {
        super(message);
    }

    public static class InvalidParametersException extends UnsuccessfulDecodeException {
        public InvalidParametersException(String message) {
            super(message);
        }
    }

    public static class InsufficientBlocksException extends UnsuccessfulDecodeException {
        public InsufficientBlocksException(String message) {
            super(message);
        }
    }

    public static class MatrixOperationException extends UnsuccessfulDecodeException {
        public MatrixOperationException(String message) {
            super(message);
        }
    }
}
