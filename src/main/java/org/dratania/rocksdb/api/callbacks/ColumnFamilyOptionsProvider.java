package org.dratania.rocksdb.api.callbacks;

import java.util.Map;
import java.util.Objects;

import org.dratania.rocksdb.api.Options;

/**
 * Callback for determining the options for a column family being opened.
 */
@FunctionalInterface
public interface ColumnFamilyOptionsProvider {

    /**
     * @param columnFamilyName name of the column family
     * @return options for working with the column family.
     * Note: Sharing options instances between column families is not recommended.
     * @throws IllegalArgumentException if this call does not support the column family.
     */
    Options getOptionsFor(String columnFamilyName) throws IllegalArgumentException;

    /**
     * Every column family gets this same instance, which the interface note advises against. A
     * null options value is rejected here, not at lookup time.
     */
    static ColumnFamilyOptionsProvider fromSingle(Options options) {
        Objects.requireNonNull(options);
        return columnFamilyName -> options;
    }

    static ColumnFamilyOptionsProvider fromMap(Map<String, Options> optionsMap) {
        return fromMap(optionsMap, null);
    }

    /**
     * A name missing from the map, or mapped to null, falls back to defaultOptions. With a null
     * default it throws IllegalArgumentException naming the column family. The map is read on each
     * call, so later changes to it are seen.
     */
    static ColumnFamilyOptionsProvider fromMap(Map<String, Options> optionsMap, Options defaultOptions) {
        Objects.requireNonNull(optionsMap);
        return columnFamilyName -> {
            Options options = optionsMap.get(columnFamilyName);
            if (options == null) {
                if (defaultOptions == null) {
                    throw new IllegalArgumentException(
                            String.format("Unsupported options for RocksDB column family '%s'", columnFamilyName));
                } else {
                    return defaultOptions;
                }
            }
            return options;
        };
    }

}
