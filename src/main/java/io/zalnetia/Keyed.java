/*
 * Supplies the key by which KeyedDeque indexes and deduplicates an item.
 */
package io.zalnetia;

public interface Keyed<K> {
    K getKey();
}
