package io.zalnetia.objectStorage.exceptions;

/**
 * Storage fault error without message.
 */
public class StorageFaultException extends Exception {

    /**
     * No constructors are declared, so only the implicit no-argument one exists and getMessage
     * returns null.
     */
    private static final long SERIAL_ID = -5730843462357580038L;

}
