/*
 * Insertion-ordered String-to-Object map; the factory sizes its table so the expected number of
 * entries fits without a rehash.
 */
package io.zalnetia.core.nitritedb.migration.nitriteTypes;

import java.util.LinkedHashMap;

public final class NitriteDocument extends LinkedHashMap<String, Object> {

    private NitriteDocument(int initialCapacity) {
        super(initialCapacity, LOAD_FACTOR);
    }

    private static final float LOAD_FACTOR = 0.75f;

    public static NitriteDocument newNitriteDocument(int expectedSize) {
        // Example: 6 expected entries give ceil(6 / 0.75) = 8, whose 0.75 threshold is exactly 6.
        int initialCapacity = (int) Math.ceil(
                expectedSize / (double) LOAD_FACTOR);

        return new NitriteDocument(initialCapacity);
    }

}
