/*
 * Turns a rule value into a compiled case-insensitive Pattern for one of three path templates;
 * CUSTOM has no template, so buildRegex throws UnsupportedOperationException for it. Each template
 * uses "/" as its placeholder separator, and PREFIX has a second template for values that end with
 * a separator.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.source;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.regex.Pattern;

public enum JobRegexType {
    @JsonProperty("e")
    EXTENSION("^.*\\.%s$"),

    @JsonProperty("p")
    PREFIX("^%s.*$", "^%s(/.*|)$"),

    @JsonProperty("f")
    FOLDER("^(.*/|)%s(/.*|)$"),

    @JsonProperty("c")
    CUSTOM(null);

    private static final String REGEX_SEPARATOR = "/";
    /**
     * Both "/" and "\" in a value count as separators and are rewritten to the caller's separator,
     * so "a\b" with separator "/" becomes "a/b".
     */
    private static final List<String> PARAM_SEPARATORS = List.of(REGEX_SEPARATOR, "\\");
    private static final int REGEX_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    private final String regex;
    private final String regexForParamEndingWithSeparator;

    JobRegexType(String regex) {
        this(regex, null);
    }

    JobRegexType(String regex, String regexForParamEndingWithSeparator) {
        this.regex = regex;
        this.regexForParamEndingWithSeparator = regexForParamEndingWithSeparator;
    }

    // regex is case-insensitive
    // value's separators may or may not be the same as separator, value will be transformed into separator
    public Pattern buildRegex(String value, String separator) throws IllegalArgumentException {
        if (regex != null) {
            String normalized = value;
            for (String paramSeparator : PARAM_SEPARATORS) {
                if (!paramSeparator.equals(separator)) {
                    normalized = normalized.replace(paramSeparator, separator);
                }
            }

            String regex = this.regex;
            // Only PREFIX takes this branch: "docs/" drops its trailing separator and uses the
            // second template, giving ^\Qdocs\E(/.*|)$, which matches "docs" and "docs/x" but not
            // "docsx".
            if (regexForParamEndingWithSeparator != null && normalized.endsWith(separator)) {
                regex = regexForParamEndingWithSeparator;
                normalized = normalized.substring(0, normalized.length() - separator.length());
            }

            // For a separator other than "/", each "/" in the template becomes the quoted
            // separator; the value is quoted too, so its characters match literally.
            return Pattern.compile(
                    (separator.equals(REGEX_SEPARATOR) ? regex : regex.replace(REGEX_SEPARATOR, Pattern.quote(separator)))
                    .formatted(Pattern.quote(normalized)), REGEX_FLAGS);
        } else {
            throw new UnsupportedOperationException("custom exclusion rule not implemented yet");
        }
    }
}
