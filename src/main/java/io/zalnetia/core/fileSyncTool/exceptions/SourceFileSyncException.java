/*
 * FileSyncException whose origin is always SOURCE; the constructors that take no error type use
 * FILE_SYNC_SOURCE_IO_ERROR. setDetail and setSourceDetail store the same field, and
 * setSourceDetail returns the narrower type for chaining.
 */
package io.zalnetia.core.fileSyncTool.exceptions;

import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;

public class SourceFileSyncException extends FileSyncException {

    public SourceFileSyncException() {
        this(UserErrorType.FILE_SYNC_SOURCE_IO_ERROR);
    }

    public SourceFileSyncException(Throwable cause) {
        this(UserErrorType.FILE_SYNC_SOURCE_IO_ERROR, cause);
    }

    public SourceFileSyncException(UserErrorType userErrorType) {
        super(userErrorType, FileSyncErrorOrigin.SOURCE);
    }

    public SourceFileSyncException(UserErrorType userErrorType, String detail) {
        super(userErrorType, detail, FileSyncErrorOrigin.SOURCE);
    }

    public SourceFileSyncException(UserErrorType userErrorType, Throwable cause) {
        super(userErrorType, null, cause, FileSyncErrorOrigin.SOURCE);
    }

    public SourceFileSyncException(UserErrorType userErrorType, String detail, Throwable cause) {
        super(userErrorType, detail, cause, FileSyncErrorOrigin.SOURCE);
    }

    public SourceFileSyncException setSourceDetail(String detail) {
        // Calls super.setDetail because this class's own setDetail delegates here, and calling
        // that one would recurse without end.
        super.setDetail(detail);
        return this;
    }

    @Override
    public FileSyncException setDetail(String detail) {
        return setSourceDetail(detail);
    }
}
