package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.AuthContext;
import io.zalnetia.core.dataPlane.s3.S3RequestContext;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 2 for S3 requests, in the Authorization header ("AWS key:signature") or in
 * the query string (AWSAccessKeyId, Expires, Signature). verifySigV2 computes the Base64
 * HMAC-SHA1 signature the request must carry.
 */
public final class SigV2Auth {
    /**
     * Groups: 1 access key, 2 signature.
     */
    public static final Pattern AUTH_PATTERN = Pattern.compile("AWS ([^:\\s]+):(\\S+)");
    /**
     * Query parameters that name a sub-resource and so are part of the signed resource.
     */
    private static final Set<String> SUB_RESOURCES = Set.of("acl", "delete", "lifecycle", "location", "logging",
            "notification", "partNumber", "policy", "requestPayment", "restore", "tagging", "torrent", "uploadId",
            "uploads", "versionId", "versioning", "versions", "website", "legal-hold", "retention", "object-lock",
            "response-cache-control", "response-content-disposition", "response-content-encoding",
            "response-content-language", "response-content-type", "response-expires");

    private SigV2Auth() {
    }

    /**
     * prefix is put before the request path ("" or "/s3"). For a virtual-host style request the
     * bucket, taken from the host, starts the signed resource.
     */
    public static String verifySigV2(S3RequestContext request, String prefix, AuthContext key,
                                     boolean virtualHostStyle, String bucket) {
        boolean presigned = request.getHeader("Authorization").isEmpty();
        StringBuilder amzHeaders = new StringBuilder();
        TreeMap<String, String> sortedAmz = new TreeMap<>();
        for (Map.Entry<String, String> header : request.getRequest().headers().entries()) {
            String name = header.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-amz-")) {
                sortedAmz.merge(name, header.getValue().trim(), (a, b) -> a + "," + b);
            }
        }
        sortedAmz.forEach((name, value) -> amzHeaders.append(name).append(':').append(value).append('\n'));

        String date;
        if (presigned) {
            date = request.getParam("Expires");
        } else {
            date = sortedAmz.containsKey("x-amz-date") ? "" : request.getHeader("Date");
        }

        StringBuilder resource = new StringBuilder();
        if (virtualHostStyle && bucket != null) {
            resource.append('/').append(bucket);
        }
        resource.append(prefix).append(request.getRequest().path());
        TreeMap<String, List<String>> subResources = new TreeMap<>();
        for (String name : request.getParamNames()) {
            if (SUB_RESOURCES.contains(name)) {
                subResources.put(name, request.getRequest().params().getAll(name));
            }
        }
        char separator = '?';
        for (Map.Entry<String, List<String>> entry : subResources.entrySet()) {
            for (String value : entry.getValue()) {
                resource.append(separator).append(entry.getKey());
                if (!value.isEmpty()) {
                    resource.append('=').append(value);
                }
                separator = '&';
            }
        }

        String stringToSign = request.getRequest().method().name() + "\n"
                + request.getHeader("Content-MD5") + "\n"
                + request.getHeader("Content-Type") + "\n"
                + date + "\n"
                + amzHeaders
                + resource;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
