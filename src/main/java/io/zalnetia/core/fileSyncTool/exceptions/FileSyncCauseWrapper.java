/*
 * Unchecked exception that carries a FileSyncException as its cause and returns it typed through
 * both getCause and getFileSyncException.
 */
package io.zalnetia.core.fileSyncTool.exceptions;

public class FileSyncCauseWrapper extends RuntimeException {

    public FileSyncCauseWrapper(FileSyncException fileSyncException) {
        super(fileSyncException);
    }

    public FileSyncException getFileSyncException() {
        return (FileSyncException) super.getCause();
    }

    @Override
    public Throwable getCause() {
        return getFileSyncException();
    }
}
