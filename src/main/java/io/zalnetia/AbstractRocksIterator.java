/*
 * Adapts a RocksDB cursor to a Java iterator that walks keys forward or backward, optionally from
 * a seek bound, and turns each position into an element through the subclass's read method. The
 * constructor positions the cursor once. After that, computeNext reads the current entry and then
 * advances, so the cursor always rests on the next entry not yet returned. When skipEmpty is set,
 * entries whose value is null or zero-length are passed over. Closing checks the cursor's status
 * before releasing it, and stream() ties that close to the stream's own close.
 */
package io.zalnetia;

import java.util.Arrays;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.dratania.rocksdb.api.RocksDBException;
import org.dratania.rocksdb.api.RocksIterator;

abstract class AbstractRocksIterator<T> extends io.zalnetia.common.util.structs.AbstractCloseableIterator<T> {

    /**
     * Start position for a scan: the key to seek to and whether an entry with exactly that key is
     * included.
     */
    static final class SeekBound {
        private final byte[] key;
        private final boolean inclusive;

        SeekBound(final byte[] key, final boolean inclusive) {
            this.key = Objects.requireNonNull(key);
            this.inclusive = inclusive;
        }

        byte[] getKey() {
            return key;
        }

        boolean isExclusive() {
            return !inclusive;
        }
    }

    private final RocksIterator iterator;
    private final boolean reverse;
    private final boolean skipEmpty;

    AbstractRocksIterator(final RocksIterator iterator, final SeekBound seek, final boolean reverse, final boolean skipEmpty) {
        this.iterator = Objects.requireNonNull(iterator);
        this.reverse = reverse;
        this.skipEmpty = skipEmpty;
        if (seek == null) {
            if (reverse) {
                iterator.seekToLast();
            } else {
                iterator.seekToFirst();
            }
        } else {
            if (reverse) {
                iterator.seekForPrev(seek.getKey());
                // seekForPrev lands on the last key at or before the bound, so an exclusive bound
                // needs one step back past an exact match; e.g. with bound 'b' exclusive over keys
                // a, b, c the scan starts at 'a'.
                if (seek.isExclusive() && iterator.isValid() && Arrays.equals(iterator.key(), seek.getKey())) {
                    iterator.prev();
                }
            } else {
                iterator.seek(seek.getKey());
                // seek lands on the first key at or after the bound, and an exact match is stepped
                // past when the bound is exclusive; e.g. with bound 'b' exclusive over a, b, c the
                // scan starts at 'c'.
                if (seek.isExclusive() && iterator.isValid() && Arrays.equals(iterator.key(), seek.getKey())) {
                    iterator.next();
                }
            }
        }
    }

    @Override
    protected final T computeNext() {
        while (iterator.isValid()) {
            if (skipEmpty) {
                final byte[] value = iterator.value();
                if (value == null || value.length == 0) {
                    advance();
                    continue;
                }
            }
            // read runs before advancing because the cursor only exposes its current entry.
            final T next = read(iterator);
            advance();
            return next;
        }
        return endOfData();
    }

    private void advance() {
        if (reverse) {
            iterator.prev();
        } else {
            iterator.next();
        }
    }

    protected abstract T read(RocksIterator iterator);

    @Override
    public final void close() {
        try {
            // status() raises any error the cursor hit during the scan, and the finally block
            // releases the native cursor even when that check throws.
            iterator.status();
        } catch (RocksDBException e) {
            throw new RuntimeException(e);
        } finally {
            iterator.close();
        }
    }

    public final Stream<T> stream() {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this, Spliterator.ORDERED), false)
                .onClose(this::close);
    }
}
