/*
 * Checked exception whose message is "Invalid file handle for " followed by the context.
 */
package io.zalnetia.core.general.exceptions;

public class InvalidFileHandleException extends Exception {

    public InvalidFileHandleException(final String context) {
        super("Invalid file handle for " + context);
    }

}
