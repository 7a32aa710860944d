package io.zalnetia.core.rocksdb.repository.userActions.progress;

import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.common.userErrors.UserErrorType;

/**
 * Immutable. Both the type and the detail may be null.
 */
public class UserActionError
{
    private final UserErrorType errorType;
    private final String detail;

    public UserActionError(@JsonProperty("0") UserErrorType errorType, @JsonProperty("1") String detail)
    {
        this.errorType = errorType;
        this.detail = detail;
    }

    @JsonProperty("0")
    public UserErrorType getErrorType()
    {
        return errorType;
    }

    @JsonProperty("1")
    public String getDetail()
    {
        return detail;
    }

    @Override
    @SuppressFBWarnings(value = "FORMAT_STRING_MANIPULATION",
            justification = "The format is the UserErrorType constant's message; the user input is an argument")
    public String toString()
    {
        // The type's value is the format and detail is its single argument. A format needing more
        // arguments throws MissingFormatArgumentException, and a null type yields the detail
        // alone.
        if (errorType == null)
        {
            return String.valueOf(detail);
        }
        return String.format(errorType.getValue(), detail);
    }
}
