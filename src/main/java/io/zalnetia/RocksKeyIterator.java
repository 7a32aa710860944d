/*
 * Iterates only the keys of a column family range and decodes each one with the key codec; values
 * are never decoded, though skipEmpty still inspects their bytes.
 */
package io.zalnetia;

import java.util.Objects;

import org.dratania.rocksdb.api.RocksIterator;

public final class RocksKeyIterator<K> extends AbstractRocksIterator<K> {

    private final Codec<K> keyCodec;

    RocksKeyIterator(final RocksIterator iterator, final SeekBound seek, final boolean reverse, final boolean skipEmpty, final Codec<K> keyCodec) {
        super(iterator, seek, reverse, skipEmpty);
        this.keyCodec = Objects.requireNonNull(keyCodec);
    }

    @Override
    protected K read(final RocksIterator iterator) {
        return keyCodec.deserialise(iterator.key());
    }
}
