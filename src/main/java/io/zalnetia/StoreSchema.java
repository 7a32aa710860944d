/*
 * Bundles the key, value and secondary codecs that a merge store takes, the secondary one being
 * used for merge operands. Shortcuts pair big-endian long or UTF-8 string keys with JSON values
 * and operands.
 */
package io.zalnetia;

import java.util.Objects;

public class StoreSchema<K, V, O> {

    private final Codec<K> keyCodec;
    private final Codec<V> valueCodec;
    private final Codec<O> secondaryCodec;

    public static <V, O> StoreSchema<Long, V, O> ofLongKey(
            final Class<V> valueClass, final Class<O> secondaryClass) {
        // Big-endian keys keep non-negative ids in numeric order under byte-wise comparison, and
        // each JSON codec gets its own mapper.
        return of(Codec.bigEndianLong(), Codec.json(valueClass), Codec.json(secondaryClass));
    }

    public static <V, O> StoreSchema<String, V, O> ofStringKey(
            final Class<V> valueClass, final Class<O> secondaryClass) {
        return of(Codec.utf8(), Codec.json(valueClass), Codec.json(secondaryClass));
    }

    public static <K, V, O> StoreSchema<K, V, O> of(
            final Codec<K> keyCodec, final Codec<V> valueCodec, final Codec<O> secondaryCodec) {
        return new StoreSchema<>(keyCodec, valueCodec, secondaryCodec);
    }

    /**
     * All three codecs are required, so a missing one fails here with NullPointerException rather
     * than at first use.
     */
    private StoreSchema(final Codec<K> keyCodec, final Codec<V> valueCodec, final Codec<O> secondaryCodec) {
        this.keyCodec = Objects.requireNonNull(keyCodec);
        this.valueCodec = Objects.requireNonNull(valueCodec);
        this.secondaryCodec = Objects.requireNonNull(secondaryCodec);
    }

    public Codec<K> getKeyCodec() {
        return keyCodec;
    }

    public Codec<V> getValueCodec() {
        return valueCodec;
    }

    public Codec<O> getSecondaryCodec() {
        return secondaryCodec;
    }
}
