package io.zalnetia.core.fileSyncTool.exceptions;

import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;

/**
 * A job source could not be reached or refused the connection. The detail says why, for the
 * source's connection state.
 */
public class SourceConnectionException extends FileSyncException {

    public SourceConnectionException(String detail, Throwable cause) {
        super(UserErrorType.FILE_SYNC_SOURCE_IO_ERROR, detail, cause, FileSyncErrorOrigin.SOURCE);
        setDetail(detail);
    }
}
