/*
 * User-facing sync error that records which side of the sync failed, through an origin fixed at
 * construction, plus an optional detail and severity set afterwards by chaining setters. Each
 * constructor passes the error type, detail and cause on to UserError. getTestResults reads a
 * connection-test report name from the cause.
 */
package io.zalnetia.core.fileSyncTool.exceptions;

import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.core.fileSyncTool.FileSyncErrorOrigin;

public class FileSyncException extends UserError {

    /**
     * Holds only what setDetail stores; a detail given to a constructor goes to UserError instead,
     * so getDetail returns null until setDetail runs.
     */
    private String detail;

    private final FileSyncErrorOrigin origin;

    /**
     * Null until setSeverity is called; both setters return this, so an error and its severity can
     * be built in one expression.
     */
    private Severity severity;

    public FileSyncException(UserErrorType userErrorType, FileSyncErrorOrigin origin) {
        super(userErrorType);
        this.origin = origin;
    }

    public FileSyncException(UserErrorType userErrorType, String detail, FileSyncErrorOrigin origin) {
        super(userErrorType, detail);
        this.origin = origin;
    }

    public FileSyncException(UserErrorType userErrorType, Throwable cause, FileSyncErrorOrigin origin) {
        super(userErrorType, null, cause);
        this.origin = origin;
    }

    public FileSyncException(UserErrorType userErrorType, String detail, Throwable cause, FileSyncErrorOrigin origin) {
        super(userErrorType, detail, cause);
        this.origin = origin;
    }

    public FileSyncException setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    public String getDetail() {
        return detail;
    }

    public FileSyncException setSeverity(Severity s) {
        this.severity = s;
        return this;
    }

    public FileSyncErrorOrigin getOrigin() {
        return origin;
    }

    /**
     * The name of the test report when the failure comes from a connection test that wrote one,
     * else null.
     */
    public String getTestResults() {
        return getCause() instanceof UserErrorWithCauseAndDetail tested ? tested.getTestReportName() : null;
    }

    public Severity getSeverity() {
        return this.severity;
    }

    public enum Severity {
        MEDIUM,
        HIGH
    }
}
