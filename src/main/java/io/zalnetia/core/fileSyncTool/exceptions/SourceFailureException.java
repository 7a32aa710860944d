/*
 * Unchecked exception that carries a FileSyncException as its cause and returns it typed through
 * getFileSyncException and getCause. The two factories build source-side failures with HIGH
 * severity: one for a closed connection and one for unrecoverable low SMB credits.
 */
package io.zalnetia.core.fileSyncTool.exceptions;

import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;

public class SourceFailureException extends RuntimeException {

    public static SourceFailureException connectionClosed() {
        return new SourceFailureException(
                new FileSyncException(UserErrorType.FILE_SYNC_SOURCE_CONNECTION_CLOSED_ERROR, FileSyncErrorOrigin.SOURCE)
                        .setSeverity(FileSyncException.Severity.HIGH));
    }

    public static SourceFailureException lowSmbCredits() {
        return new SourceFailureException(
                new FileSyncException(UserErrorType.FILE_SYNC_CANNOT_RECOVER_FROM_LOW_SMB_CREDITS_ERROR, FileSyncErrorOrigin.SOURCE)
                        .setSeverity(FileSyncException.Severity.HIGH));
    }

    /**
     * The cause is fixed here and Throwable refuses a later initCause, so the cast below always
     * sees exactly this argument, which may be null.
     */
    public SourceFailureException(FileSyncException fileSyncException) {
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
