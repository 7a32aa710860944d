/*
 * Static helpers that split slash-separated paths and parse integers without throwing.
 */
package io.zalnetia;

import java.util.Arrays;
import java.util.stream.Collectors;

public class PathSegments {
    public static int PARSE_FAILURE = -1;
    public static String EMPTY = "";

    /**
     * Null or non-numeric input returns PARSE_FAILURE, which a literal "-1" also yields.
     */
    public static int parseIntOrInvalid(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return PARSE_FAILURE;
        }
    }

    public static String firstSegment(String path) {
        return path.split("/")[0];
    }

    /**
     * For "a/b/c" this gives "b/c"; split drops trailing empty pieces, so "a/b/" gives "b".
     */
    public static String restSegments(String path) {
        return Arrays.stream(path.split("/"))
                .skip(1)
                .collect(Collectors.joining("/"));
    }
}
