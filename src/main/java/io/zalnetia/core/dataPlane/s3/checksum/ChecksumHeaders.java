/*
 * Handles the S3 checksum headers of a request: it picks the requested algorithm, decodes the
 * client's expected digest for it, and echoes a computed non-MD5 digest on the response. MD5 is
 * the fallback throughout and reads the standard Content-MD5 header instead of an
 * algorithm-specific one.
 */
package io.zalnetia.core.dataPlane.s3.checksum;

import io.zalnetia.Base64Codec;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3Headers;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerResponse;

import java.util.Objects;

public class ChecksumHeaders {
    /**
     * Builds the header name from the lower-cased enum name, e.g. SHA256 gives the prefix followed
     * by "sha256".
     */
    private static String algorithmHeaderName(SupportedChecksum algorithm) {
        return S3Headers.CHECKSUM_ALGORITHM_PREFIX + algorithm.name().toLowerCase();
    }

    /**
     * An empty header and a name fromString does not recognise both fall back to MD5, so an
     * unknown algorithm is not rejected here.
     */
    public static SupportedChecksum parseRequestedAlgorithm(S3RequestContext context) {
        String checksumHeader = context.getHeader(S3Headers.CHECKSUM_ALGORITHM.toString());

        if (checksumHeader.isEmpty()) {
            return SupportedChecksum.MD5;
        }

        SupportedChecksum computedChecksum = SupportedChecksum.fromString(checksumHeader);
        return Objects.requireNonNullElse(computedChecksum, SupportedChecksum.MD5);
    }

    /**
     * Returns null when the client sent no digest for the chosen algorithm, leaving the caller
     * nothing to compare against.
     */
    public static byte[] getExpectedDigest(S3RequestContext context, SupportedChecksum checksum)
            throws RequestException {
        if (Objects.equals(checksum, SupportedChecksum.MD5)) {
            if (context.hasHeader(HttpHeaders.CONTENT_MD5)) {
                String encodedDigest = context.getHeader(HttpHeaders.CONTENT_MD5);

                if (encodedDigest.isEmpty()) {
                    throw new RequestException(RequestException.Type.InvalidDigest);
                }

                try {
                    byte[] expectedDigest = Base64Codec.decodeBase64(encodedDigest);

                    // An MD5 digest is 16 bytes, so other lengths are rejected; digests for the
                    // other algorithms below get no length check.
                    if (expectedDigest.length != 16) {
                        throw new RequestException(RequestException.Type.InvalidDigest);
                    }

                    return expectedDigest;
                } catch (IllegalArgumentException e) {
                    throw new RequestException(RequestException.Type.InvalidDigest);
                }
            }
        } else {
            String headerName = algorithmHeaderName(checksum);
            String encodedDigest = context.getHeader(headerName);

            if (!encodedDigest.isEmpty()) {
                try {
                    return Base64Codec.decodeBase64(encodedDigest);
                } catch (IllegalArgumentException e) {
                    throw new RequestException(RequestException.Type.InvalidDigest);
                }
            }
        }

        return null;
    }

    public static void setChecksumHeader(
            HttpServerResponse response,
            SupportedChecksum checksum,
            byte[] digest) {
        // MD5 gets no header from this method; only the other algorithms are echoed.
        if (!Objects.equals(checksum, SupportedChecksum.MD5)) {
            String headerName = algorithmHeaderName(checksum);
            response.putHeader(headerName, Base64Codec.encodeBase64(digest));
        }
    }

}
