/*
 * Models an S3-style error as a checked exception that holds an error Type, an HTTP status code
 * and a message, and writes it as an XML error response. The Type-only constructor picks status
 * and message from a fixed table, while the other constructors take them from the caller. writeTo
 * puts the type name as error code, the message, the request path and the request id into
 * ErrorXml, and sends it with the stored status.
 */
package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.ErrorXml;

public class RequestException extends Exception {
    private final Type type;
    private int statusCode;
    /**
     * Kept apart from Throwable's own message. getMessage returns the string passed to super: the
     * type name for the Type-only constructor, and "InvalidRequest" for the constructors that take
     * a message. writeTo sends this field instead.
     */
    private String message;

    public enum Type {
        InternalError,
        NoSuchBucket,
        BucketAlreadyExists,
        InvalidAccessKeyId,
        MissingSecurityHeader,
        SignatureDoesNotMatch,
        MalformedXML,
        NoSuchKey,
        NoSuchUpload,
        UnsupportedOperation,
        InvalidRequest,
        AccessDenied,
        InvalidRange,
        InvalidArgument,
        MissingContentLength,
        MissingContentChecksum,
        BadRequest,
        InvalidDigest,
        BadDigest,
        BucketNotEmpty,
        RequestTimeTooSkewed,
        ObjectLockConfigurationNotFoundError,
        NoSuchObjectLockConfiguration,
        InvalidBucketState,
        InvalidObjectState,
        RestoreAlreadyInProgress,
        EntityTooSmall,
        EntityTooLarge,
        InvalidPart,
        InvalidPartOrder,
        AuthorizationQueryParametersError,
        AuthorizationHeaderMalformed,
        ServiceUnavailable,
    }

    /**
     * Reports InvalidRequest with status 400 and the caller's message.
     */
    public RequestException(String message) {
        super(Type.InvalidRequest.name());
        this.type = Type.InvalidRequest;
        this.message = message;
        this.statusCode = 400;
    }

    /**
     * Whatever status is given, the error code written is InvalidArgument, while getMessage still
     * returns "InvalidRequest".
     */
    public RequestException(String message, int statusCode) {
        super(Type.InvalidRequest.name());
        this.type = Type.InvalidArgument;
        this.message = message;
        this.statusCode = statusCode;
    }

    /**
     * The caller sets all three values, so the status does not have to match the table in the
     * Type-only constructor.
     */
    public RequestException(Type type, String message, int statusCode) {
        super(Type.InvalidRequest.name());
        this.type = type;
        this.message = message;
        this.statusCode = statusCode;
    }

    /**
     * Builds a 400 InvalidArgument error for a retain-until date that is not in the future, with
     * its own text in place of the table's message.
     */
    public static RequestException retainUntilDateInPast() {
        return new RequestException(Type.InvalidArgument,
                "The retain until date must be in the future!",
                400);
    }

    public Type getType() {
        return type;
    }

    /**
     * Every Type constant has a case below. A new constant added without a case would leave
     * statusCode at 0 and message null, and writeTo would send them as they are. A null type
     * throws NullPointerException at type.name().
     */
    public RequestException(Type type) {
        super(type.name());
        this.type = type;
        switch (type) {
            case InternalError:
                statusCode = 500;
                message = "We encountered an internal error";
                break;
            case NoSuchBucket:
                statusCode = 404;
                message = "The specified bucket does not exist";
                break;
            case BucketAlreadyExists:
                statusCode = 409;
                message = "The requested bucket name is not available";
                break;
            case InvalidAccessKeyId:
                statusCode = 403;
                message = "The AWS access key ID you provided does not exist in our records";
                break;
            case MissingSecurityHeader:
                statusCode = 400;
                message = "Your request is missing a required header";
                break;
            case SignatureDoesNotMatch:
                statusCode = 403;
                message = "The request signature we calculated does not match the signature you provided";
                break;
            case MalformedXML:
                statusCode = 400;
                message = "This happens when the user sends malformed XML for the configuration";
                break;
            case NoSuchKey:
                statusCode = 404;
                message = "The specified key does not exist";
                break;
            case NoSuchUpload:
                statusCode = 404;
                message = "The specified multipart upload does not exist";
                break;
            case UnsupportedOperation:
                statusCode = 501;
                message = "This operation is not supported";
                break;
            case InvalidRequest:
                statusCode = 400;
                message = "This operation is not supported";
                break;
            case AccessDenied:
                statusCode = 403;
                message = "Access Denied";
                break;
            // 416 is the HTTP status for a range that cannot be served from the object.
            case InvalidRange:
                statusCode = 416;
                message = "Requested range not satisfiable";
                break;
            // The table's text speaks only of version ids, so other argument errors pass their own
            // message through the three-argument constructor.
            case InvalidArgument:
                statusCode = 400;
                message = "Invalid version id specified";
                break;
            // 411 is HTTP Length Required.
            case MissingContentLength:
                statusCode = 411;
                message = "Length Required";
                break;
            case MissingContentChecksum:
                statusCode = 400;
                message = "Content-MD5 OR x-amz-checksum-algorithm HTTP header is required for Put Part requests with Object Lock parameters";
                break;
            case BadRequest:
                statusCode = 400;
                message = "Bad Request";
                break;
            case InvalidDigest:
                statusCode = 400;
                message = "The Content-MD5 you specified was invalid.";
                break;
            case BadDigest:
                statusCode = 400;
                message = "The Content-MD5 you specified did not match what we received.";
                break;
            case BucketNotEmpty:
                statusCode = 409;
                message = "The bucket that you tried to delete is not empty";
                break;
            case RequestTimeTooSkewed:
                statusCode = 403;
                message = "The difference between the request time and the current time is too large";
                break;
            case ObjectLockConfigurationNotFoundError:
                statusCode = 404;
                message = "Object Lock configuration does not exist for this bucket";
                break;
            case NoSuchObjectLockConfiguration:
                statusCode = 404;
                message = "The specified object does not have a ObjectLock configuration";
                break;
            case InvalidBucketState:
                statusCode = 409;
                message = "The request is not valid for the current state of the bucket";
                break;
            case InvalidObjectState:
                statusCode = 403;
                message = "Restore is not allowed for the object's current storage class";
                break;
            case RestoreAlreadyInProgress:
                statusCode = 409;
                message = "Object restore is already in progress";
                break;
            case EntityTooSmall:
                statusCode = 400;
                message = "Your proposed upload is smaller than the minimum allowed object size. Each part must be at least 5 MB in size, except the last part.";
                break;
            case EntityTooLarge:
                statusCode = 400;
                message = "Your proposed upload exceeds the maximum allowed size";
                break;
            case InvalidPart:
                statusCode = 400;
                message = "One or more of the specified parts could not be found.";
                break;
            case InvalidPartOrder:
                statusCode = 400;
                message = "The list of parts was not in ascending order.";
                break;
            case AuthorizationQueryParametersError:
                statusCode = 400;
                message = "The authorization query parameters that you provided are not valid";
                break;
            case AuthorizationHeaderMalformed:
                statusCode = 400;
                message = "The authorization header that you provided is not valid";
                break;
            // 503 marks a temporary failure, unlike the 500 of InternalError.
            case ServiceUnavailable:
                statusCode = 503;
                message = "Service is unable to handle request";
                break;
        }
    }

    /**
     * Sets the XML content type first, then hands the stored status and the rendered body to
     * write. The path and request id come from the request context, not from the exception.
     */
    public void writeTo(S3RequestContext requestContext) {
        S3ResponseWriter responseWriter = requestContext.getResponse();
        responseWriter.putHeader(S3Headers.CONTENT_TYPE.toString(), "application/xml");
        String requestId = requestContext.getRequestId();
        ErrorXml errorXml = new ErrorXml(type.name(), message, requestContext.getPath(), requestId);
        responseWriter.write(statusCode, errorXml.toXml());
    }
}
