package io.zalnetia;

/**
 * Marker class for internal metadata database exceptions.
 */
public class MarkerDbException extends Exception {

    /**
     * Only the default constructor exists, so instances carry no message or cause.
     */
    private static final long serialVersionUID = 5632644636974669443L;

}
