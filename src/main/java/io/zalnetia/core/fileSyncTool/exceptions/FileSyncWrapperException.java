/*
 * Same shape as the cause wrapper, except that the constructor rejects a null FileSyncException
 * with NullPointerException, so the typed cause is never null.
 */
package io.zalnetia.core.fileSyncTool.exceptions;

import java.util.Objects;

public class FileSyncWrapperException extends RuntimeException {

    public FileSyncWrapperException(FileSyncException fileSyncException) {
        super(Objects.requireNonNull(fileSyncException));
    }

    public FileSyncException getFileSyncException() {
        return (FileSyncException) super.getCause();
    }

    @Override
    public Throwable getCause() {
        return getFileSyncException();
    }
}
