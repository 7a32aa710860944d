/*
 * Turns arbitrary values into request parameter text and picks Accept and Content-Type headers,
 * preferring JSON media types. parameterToPairs expands collections through CollectionFormat and
 * renders each element with parameterToString, which handles dates, collections and optional JSON
 * encoding.
 */
package io.zalnetia.client.utils;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.zalnetia.NetworkException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ParameterEncoder {
    private static final DateFormat dateFormat = new IsoDateFormat();

    public static boolean isJsonMime(String mime) {
        return mime != null && (mime.matches("(?i)^(application/json|[^;/ \t]+/[^;/ \t]+[+]json)[ \t]*(;.*)?$") || mime.equals("*/*"));
    }

    public static String selectHeaderAccept(String[] accepts) {
        if (accepts == null || accepts.length == 0) return null;
        for (String accept : accepts) {
            if (isJsonMime(accept)) return accept;
        }
        // With no JSON type, all types are offered, for example "text/plain,text/xml".
        return StringUtils.join(accepts, ",");
    }

    public static String selectHeaderContentType(String[] contentTypes) {
        // The array must be non-null; an empty one defaults to JSON.
        if (contentTypes.length == 0) return "application/json";
        for (String contentType : contentTypes) {
            if (isJsonMime(contentType)) return contentType;
        }
        return contentTypes[0];
    }

    public static String urlEncode(String s) {
        // URLEncoder turns spaces into '+', and literal pluses are already "%2B", so only spaces
        // become "%20": "a b+c" gives "a%20b%2Bc".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replaceAll("\\+", "%20");
    }

    public static List<Parameter> parameterToPairs(CollectionFormat collectionFormat, String name, Object value, boolean json) throws NetworkException {
        List<Parameter> params = new ArrayList<>();
        // A null or empty name, a null value, or an empty collection gives an empty list.
        if (name == null || name.isEmpty() || value == null) return params;
        if (value instanceof Collection) {
            Collection<?> tmpParams = (Collection<?>) value;
            if(tmpParams.isEmpty()) {
                return params;
            }
            if (collectionFormat == null) collectionFormat = CollectionFormat.CSV;
            // MULTI is handled here because getDelimiter throws for it.
            if (collectionFormat.equals(CollectionFormat.MULTI)) {
                for (Object o : tmpParams) params.add(new Parameter(name, parameterToString(o, json)));
                return params;
            }
            String delimiter = CollectionFormat.getDelimiter(collectionFormat);
            StringBuilder sb = new StringBuilder();
            for (Object o : tmpParams) sb.append(delimiter).append(parameterToString(o, json));
            // Every delimiter is one character, so dropping the first strips the leading one: CSV
            // [1, 2] builds ",1,2" and yields "1,2".
            params.add(new Parameter(name, sb.substring(1)));
        } else params.add(new Parameter(name, parameterToString(value, json)));
        return params;
    }

    public static String parameterToString(Object value, boolean json) throws NetworkException {
        if (value == null) return "";
        else if (value instanceof Date) return formatDate((Date) value);
        else if (value instanceof Collection) {
            StringBuilder b = new StringBuilder();
            for (Object o : (Collection) value) {
                if (b.length() > 0) {
                    b.append(',');
                }
                // Elements are joined with their toString, so dates inside a collection are not
                // ISO-formatted and JSON mode is not applied.
                b.append(o);
            }
            return b.toString();
        } else {
            if(json) {
                try {
                    // Form-style encoding of the JSON text, so a string "x" becomes "%22x%22".
                    return URLEncoder.encode(JsonMapperProvider.getObjectMapper().writeValueAsString(value), StandardCharsets.UTF_8);
                } catch (JsonProcessingException e) {
                    throw new NetworkException("Error serializing request parameter.", e);
                }
            }
            return String.valueOf(value);
        }
    }

    public static String formatDate(Date date) {
        return dateFormat.format(date);
    }
}
