package io.zalnetia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * Locates one aggregated object: the fragment store that holds it (named
 * "aggregationsPerFragment_index") and its key in that store, the block version id it was created
 * for. Its string form, used as aggregation id in block links, is "fragment/key".
 */
public final class AggregationKey {
    private static final char SEPARATOR = '/';

    private final String fragment;
    private final String key;

    public AggregationKey(String fragment, String key) {
        this.fragment = Objects.requireNonNull(fragment);
        this.key = Objects.requireNonNull(key);
    }

    /** Reads the "fragment/key" form; throws IllegalArgumentException when there is no separator. */
    @JsonCreator
    public static AggregationKey parse(String id) {
        int idx = id.indexOf(SEPARATOR);
        if (idx <= 0 || idx == id.length() - 1) {
            throw new IllegalArgumentException("not an aggregation key: " + id);
        }
        return new AggregationKey(id.substring(0, idx), id.substring(idx + 1));
    }

    /**
     * The index of a fragment named "perFragment_index", or -1 when the name was made with another
     * per-fragment count or is not in that form.
     */
    public static int fragmentIndex(String fragmentName, int perFragment) {
        String prefix = perFragment + "_";
        if (fragmentName == null || !fragmentName.startsWith(prefix)) {
            return -1;
        }
        try {
            return Integer.parseInt(fragmentName.substring(prefix.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getFragment() {
        return fragment;
    }

    public String getKey() {
        return key;
    }

    /** The block version id the object was created for. */
    public String getId() {
        return key;
    }

    public String getVersionId() {
        return key;
    }

    @JsonValue
    @Override
    public String toString() {
        return fragment + SEPARATOR + key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AggregationKey other && fragment.equals(other.fragment) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fragment, key);
    }
}
