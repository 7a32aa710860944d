package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Checks the time of a signed request before its signature is verified: a header-signed request
 * must be dated within 15 minutes of now, and a presigned URL must not have expired.
 */
public final class RequestPreprocessor {
    private static final Duration MAX_SKEW = Duration.ofMinutes(15);
    private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX");
    /**
     * The longest validity of a SigV4 presigned URL, seven days.
     */
    private static final long MAX_EXPIRES_SECONDS = 604800;

    private RequestPreprocessor() {
    }

    public static void preprocess(S3RequestContext request) throws RequestException {
        Instant now = Instant.now();
        if (request.hasParam("X-Amz-Credential")) {
            Instant signedAt = parse(request.getParam("X-Amz-Date"), RequestException.Type.AuthorizationQueryParametersError);
            long expires;
            try {
                expires = Long.parseLong(request.getParam("X-Amz-Expires"));
            } catch (NumberFormatException e) {
                throw new RequestException(RequestException.Type.AuthorizationQueryParametersError);
            }
            if (expires < 1 || expires > MAX_EXPIRES_SECONDS) {
                throw new RequestException(RequestException.Type.AuthorizationQueryParametersError);
            }
            if (now.isAfter(signedAt.plusSeconds(expires))) {
                throw new RequestException(RequestException.Type.AccessDenied, "Request has expired", 403);
            }
        } else if (request.hasParam("Expires") && request.hasParam("Signature")) {
            try {
                if (now.getEpochSecond() > Long.parseLong(request.getParam("Expires"))) {
                    throw new RequestException(RequestException.Type.AccessDenied, "Request has expired", 403);
                }
            } catch (NumberFormatException e) {
                throw new RequestException(RequestException.Type.AccessDenied);
            }
        } else if (!request.getHeader("Authorization").isEmpty()) {
            String date = request.getHeader("x-amz-date");
            if (date.isEmpty()) {
                date = request.getHeader("Date");
            }
            Instant signedAt = parse(date, RequestException.Type.AccessDenied);
            if (Duration.between(signedAt, now).abs().compareTo(MAX_SKEW) > 0) {
                throw new RequestException(RequestException.Type.RequestTimeTooSkewed);
            }
        }
    }

    /**
     * Reads the ISO basic form SigV4 uses ("20240301T120000Z") or the HTTP date form.
     */
    private static Instant parse(String date, RequestException.Type error) throws RequestException {
        try {
            return ZonedDateTime.parse(date, AMZ_DATE).toInstant();
        } catch (DateTimeParseException e) {
            try {
                return ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            } catch (DateTimeParseException e2) {
                throw new RequestException(error);
            }
        }
    }
}
