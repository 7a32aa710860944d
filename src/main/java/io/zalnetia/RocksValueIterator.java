/*
 * Iterates decoded values only; the key bytes are decoded just when a value is KeyBearing, so that
 * the value can be given its key.
 */
package io.zalnetia;

import java.util.Objects;

import org.dratania.rocksdb.api.RocksIterator;

public final class RocksValueIterator<V> extends AbstractRocksIterator<V> {

    /**
     * A wildcard type suffices because the decoded key is only passed on as Object to setKey.
     */
    private final Codec<?> keyCodec;
    private final Codec<V> valueCodec;

    <K> RocksValueIterator(final RocksIterator iterator, final SeekBound seek, final boolean reverse, final boolean skipEmpty, final Codec<K> keyCodec, final Codec<V> valueCodec) {
        super(iterator, seek, reverse, skipEmpty);
        this.keyCodec = Objects.requireNonNull(keyCodec);
        this.valueCodec = Objects.requireNonNull(valueCodec);
    }

    @Override
    protected V read(final RocksIterator iterator) {
        final V value = valueCodec.deserialise(iterator.value());
        return attachKey(value, iterator.key());
    }

    private V attachKey(final V value, final byte[] keyBytes) {
        if (value instanceof KeyBearing) {
            ((KeyBearing) value).setKey(keyCodec.deserialise(keyBytes));
        }
        return value;
    }
}
