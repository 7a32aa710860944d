/*
 * Iterates decoded key/value pairs and hands each KeyBearing value its decoded key before
 * returning it.
 */
package io.zalnetia;

import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.dratania.rocksdb.api.RocksIterator;

public final class RocksMapIterator<K, V>
        extends AbstractRocksIterator<Map.Entry<K, V>>
        implements io.zalnetia.common.util.structs.EntryIterator<K, V> {

    private final Codec<K> keyCodec;
    private final Codec<V> valueCodec;

    RocksMapIterator(final RocksIterator iterator, final SeekBound seek, final boolean reverse, final boolean skipEmpty, final Codec<K> keyCodec, final Codec<V> valueCodec) {
        super(iterator, seek, reverse, skipEmpty);
        this.keyCodec = Objects.requireNonNull(keyCodec);
        this.valueCodec = Objects.requireNonNull(valueCodec);
    }

    protected Map.Entry<K, V> readEntry(RocksIterator iterator) {
        final K key = keyCodec.deserialise(iterator.key());
        final V value = valueCodec.deserialise(iterator.value());
        // Map.entry rejects nulls, so a codec that decodes to null makes this throw
        // NullPointerException, and the returned entry is immutable.
        return Map.entry(key, attachKey(value, key));
    }

    private V attachKey(final V value, final K key) {
        // The entry and the value receive the same decoded key object, so a KeyBearing value
        // always agrees with its entry key.
        if (value instanceof KeyBearing) {
            ((KeyBearing) value).setKey(key);
        }
        return value;
    }

    @Override
    public void forEachEntry(BiConsumer<? super K, ? super V> action) {
        Objects.requireNonNull(action);
        // Drains the rest of the iterator without closing it, so the cursor must still be closed
        // afterwards.
        while (hasNext()) {
            final Map.Entry<K, V> next = next();
            action.accept(next.getKey(), next.getValue());
        }
    }

    @Override
    protected Map.Entry<K, V> read(final RocksIterator iterator) {
        return readEntry(iterator);
    }
}
