package io.zalnetia;

import io.netty.handler.codec.http.QueryStringDecoder;
import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.RequestException;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 4 for S3 requests, signed in the Authorization header or in the query
 * string (presigned URLs). verifySigV4 computes the signature the request must carry.
 */
public final class SigV4Auth {
    public static final String ALGORITHM = "AWS4-HMAC-SHA256";
    /**
     * Groups: 1 access key, 2 date, 3 region, 4 service, 5 terminator, 6 signed headers,
     * 7 signature.
     */
    public static final Pattern AUTH_PATTERN = Pattern.compile(
            "AWS4-HMAC-SHA256\\s+Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/(aws4_request)\\s*,\\s*"
                    + "SignedHeaders=([^,\\s]+)\\s*,\\s*Signature=([0-9a-fA-F]+)\\s*");
    /**
     * Groups: 1 access key, 2 date, 3 region, 4 service, 5 terminator.
     */
    public static final Pattern CREDENTIAL_PATTERN = Pattern.compile("([^/]+)/(\\d{8})/([^/]+)/([^/]+)/(aws4_request)");
    private static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";

    private SigV4Auth() {
    }

    /**
     * The signature of the request's canonical form under the caller's secret key.
     */
    public static String verifySigV4(S3RequestContext request, AuthContext key) throws RequestException {
        String authorization = request.getHeader("Authorization");
        Matcher header = AUTH_PATTERN.matcher(authorization);
        String credential;
        String signedHeaders;
        String amzDate;
        String payloadHash;
        boolean presigned = !header.matches();
        if (!presigned) {
            credential = header.group(1) + "/" + header.group(2) + "/" + header.group(3) + "/" + header.group(4) + "/" + header.group(5);
            signedHeaders = header.group(6);
            amzDate = request.getHeader("x-amz-date");
            if (amzDate.isEmpty()) {
                amzDate = request.getHeader("Date");
            }
            payloadHash = request.getHeader("x-amz-content-sha256");
            if (payloadHash.isEmpty()) {
                payloadHash = UNSIGNED_PAYLOAD;
            }
        } else {
            credential = request.getParam("X-Amz-Credential");
            signedHeaders = request.getParam("X-Amz-SignedHeaders");
            amzDate = request.getParam("X-Amz-Date");
            payloadHash = UNSIGNED_PAYLOAD;
        }
        Matcher scopeMatcher = CREDENTIAL_PATTERN.matcher(credential);
        if (!scopeMatcher.matches() || signedHeaders.isEmpty() || amzDate.isEmpty()) {
            throw new RequestException(presigned ? RequestException.Type.AuthorizationQueryParametersError
                    : RequestException.Type.AuthorizationHeaderMalformed);
        }
        String scope = credential.substring(credential.indexOf('/') + 1);

        String canonicalRequest = request.getRequest().method().name() + "\n"
                + encodeVersionId(request.getPath(), false) + "\n"
                + canonicalQuery(new QueryStringDecoder(request.getRequest().uri()).parameters(), presigned) + "\n"
                + canonicalHeaders(request, signedHeaders) + "\n"
                + signedHeaders + "\n"
                + payloadHash;
        String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
                + HexFormat.of().formatHex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));

        byte[] signingKey = hmac(("AWS4" + key.getSecretKey()).getBytes(StandardCharsets.UTF_8), scopeMatcher.group(2));
        signingKey = hmac(signingKey, scopeMatcher.group(3));
        signingKey = hmac(signingKey, scopeMatcher.group(4));
        signingKey = hmac(signingKey, scopeMatcher.group(5));
        return HexFormat.of().formatHex(hmac(signingKey, stringToSign));
    }

    /**
     * The query string parameters (not the route's path parameters) sorted by encoded name; the
     * signature parameter of a presigned URL is left out.
     */
    private static String canonicalQuery(Map<String, List<String>> params, boolean presigned) {
        TreeMap<String, List<String>> sorted = new TreeMap<>();
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            if (presigned && entry.getKey().equals("X-Amz-Signature")) {
                continue;
            }
            List<String> values = sorted.computeIfAbsent(encodeVersionId(entry.getKey(), true), k -> new ArrayList<>());
            for (String value : entry.getValue()) {
                values.add(encodeVersionId(value, true));
            }
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : sorted.entrySet()) {
            entry.getValue().sort(null);
            for (String value : entry.getValue()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(entry.getKey()).append('=').append(value);
            }
        }
        return query.toString();
    }

    /**
     * One "name:value" line per signed header, values trimmed and inner runs of spaces folded.
     */
    private static String canonicalHeaders(S3RequestContext request, String signedHeaders) {
        StringBuilder headers = new StringBuilder();
        for (String name : signedHeaders.split(";")) {
            List<String> values = request.getRequest().headers().getAll(name);
            if (values.isEmpty() && name.equalsIgnoreCase("host") && request.getRequest().authority() != null) {
                // HTTP/2 carries the host as the :authority pseudo header.
                values = List.of(request.getRequest().authority().toString());
            }
            List<String> cleaned = new ArrayList<>();
            for (String value : values) {
                cleaned.add(value.trim().replaceAll(" +", " "));
            }
            headers.append(name.toLowerCase(Locale.ROOT)).append(':').append(String.join(",", cleaned)).append('\n');
        }
        return headers.toString();
    }

    /**
     * URI encoding as SigV4 defines it: every byte but A-Z, a-z, 0-9, '-', '.', '_' and '~' becomes
     * %XY, and '/' is kept as is unless encodeSlash is set.
     */
    public static String encodeVersionId(CharSequence input, boolean encodeSlash) {
        StringBuilder result = new StringBuilder();
        for (byte b : input.toString().getBytes(StandardCharsets.UTF_8)) {
            char ch = (char) (b & 0xff);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
                    || ch == '_' || ch == '-' || ch == '~' || ch == '.' || (ch == '/' && !encodeSlash)) {
                result.append(ch);
            } else {
                result.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return result.toString();
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
