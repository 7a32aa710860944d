/*
 * Decodes form-URL-encoded text as UTF-8, so "a+b%20c" becomes "a b c"; null is returned as null.
 */
package io.zalnetia.common.util;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

public class UrlDecoder {
    private static final Charset charset = StandardCharsets.UTF_8;

    public static String urlDecode(@Nullable final String encoded) {
        return encoded == null ? null : URLDecoder.decode(encoded, charset);
    }
}
