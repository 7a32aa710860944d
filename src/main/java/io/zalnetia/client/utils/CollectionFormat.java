package io.zalnetia.client.utils;

/**
 * Enum representing the different formats used to join collection parameter values.
 */
public enum CollectionFormat {
    CSV, SSV, TSV, PIPES, MULTI;

    public static String getDelimiter(CollectionFormat collectionFormat) {
        switch (collectionFormat) {
            case CSV: return ",";
            case SSV: return " ";
            case TSV: return "\t";
            case PIPES: return "|";
            // MULTI has no single delimiter and throws here, so callers must handle MULTI before
            // asking.
            default: throw new IllegalArgumentException("Invalid Collection Format ("+collectionFormat+")");
        }
    }
}
