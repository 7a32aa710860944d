package io.zalnetia.core.rocksdb.repository.blockAggregation;

import java.util.Objects;

/**
 * An aggregated object held in memory while its links are being removed, with the name of the
 * fragment store it belongs to.
 */
public final class ObjectReference {
    private final AggregationFragment object;
    private final String fragment;

    public ObjectReference(AggregationFragment object, String fragment) {
        this.object = Objects.requireNonNull(object);
        this.fragment = Objects.requireNonNull(fragment);
    }

    public AggregationFragment getObject() {
        return object;
    }

    public String getFragment() {
        return fragment;
    }
}
