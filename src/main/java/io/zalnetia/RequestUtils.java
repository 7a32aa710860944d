package io.zalnetia;

import io.zalnetia.common.model.ExpiringIdentity;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.NamedCertificate;
import io.zalnetia.common.userErrors.UserErrorWithCause;
import io.zalnetia.common.util.PemUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Instant;

/**
 * Helpers that map user errors from certificate operations to HTTP 400 responses.
 */
public class RequestUtils {

    /**
     * Utility function to decode a URL encoded name from a parameter, and delete the certificate stored under it.
     *
     * @param session The session holding the certificates.
     * @param name The encoded parameter.
     */
    public static void setDecodedValue(
            ZalnetiaSession session,
            String name
    ) {
        try {
            // URLDecoder turns "%20" into a space. This mirrors the URLEncoder id produced by
            // registerCertificate.
            session.deleteCertificate(URLDecoder.decode(name, StandardCharsets.UTF_8));
        } catch (UserErrorWithCause e) {
            throw ApiError.newSimpleException(400, e.getUserMessage());
        }
    }

    /**
     * Registers a certificate and returns the identity it was stored under.
     */
    public static ExpiringIdentity registerCertificate(ZalnetiaSession session, NamedCertificate nc) {
        // Both fields are required before the certificate is parsed.
        RequiredParamsValidator.requireParameters(nc.toJson(), "name", "cert");
        try {
            X509Certificate cert = PemUtil.parseCertificatePem(nc.getCert());
            session.storeCertificate(nc.getName(), cert);
            // The id is the URL-encoded name, so it round-trips through setDecodedValue.
            String id = URLEncoder.encode(nc.getName(), StandardCharsets.UTF_8).replace("+", "%20");
            // The expiry keeps the certificate's notAfter at millisecond precision.
            Instant expiresAt = Instant.ofEpochMilli(cert.getNotAfter().getTime());
            return new ExpiringIdentity(id, nc.getName(), expiresAt);
        } catch (UserErrorWithCause e) {
            throw ApiError.newSimpleException(400, e.getUserMessage());
        }
    }

}
