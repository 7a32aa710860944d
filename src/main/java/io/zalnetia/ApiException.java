package io.zalnetia;

/**
 * An error answer of the storage agent's HTTP API, as the console client receives it: the status
 * code, the message, the optional error code and the optional data that came with it. The data is
 * the JSON text the agent attaches (2FA details, share conflicts, ambiguous trash paths) or, for
 * failed tests, the name of the report that holds the details.
 */
public class ApiException extends RuntimeException {
    private final String errorCode;
    private final String data;
    private final int statusCode;

    public ApiException(String message, String errorCode, String data, int statusCode) {
        super(message);
        this.errorCode = errorCode;
        this.data = data;
        this.statusCode = statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getResponseBody() {
        return data;
    }

    public String getReportName() {
        return data;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
