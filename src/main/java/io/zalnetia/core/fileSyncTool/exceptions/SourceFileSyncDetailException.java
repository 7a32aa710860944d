/*
 * Source-side sync error whose three detail setters all lead to setDetailExceptionDetail, so
 * whichever one is called, the value lands in the FileSyncException detail field and this instance
 * comes back.
 */
package io.zalnetia.core.fileSyncTool.exceptions;

import io.zalnetia.common.userErrors.UserErrorType;

public class SourceFileSyncDetailException extends SourceFileSyncException {

    public SourceFileSyncDetailException(UserErrorType userErrorType) {
        super(userErrorType);
    }

    public SourceFileSyncDetailException(UserErrorType userErrorType, String detail) {
        super(userErrorType, detail);
    }

    public SourceFileSyncDetailException(UserErrorType userErrorType, Throwable cause) {
        super(userErrorType, null, cause);
    }

    public SourceFileSyncDetailException(UserErrorType userErrorType, String detail, Throwable cause) {
        super(userErrorType, detail, cause);
    }

    public SourceFileSyncDetailException setDetailExceptionDetail(String detail) {
        // The explicit super call is needed: the overridden setSourceDetail in this class leads
        // back here and would recurse without end.
        super.setSourceDetail(detail);
        return this;
    }

    @Override
    public SourceFileSyncException setSourceDetail(String detail) {
        return setDetailExceptionDetail(detail);
    }

    @Override
    public FileSyncException setDetail(String detail) {
        return setDetailExceptionDetail(detail);
    }
}
