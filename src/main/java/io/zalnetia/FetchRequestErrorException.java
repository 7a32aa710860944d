package io.zalnetia;

/**
 * A request to the cloud storage for an object's state (such as its rehydration status) failed.
 */
public class FetchRequestErrorException extends Exception {
    public FetchRequestErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
