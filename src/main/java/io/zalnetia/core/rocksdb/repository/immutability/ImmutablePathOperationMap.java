/*
 * Path operations keyed by long values and kept in ascending key order.
 */
package io.zalnetia.core.rocksdb.repository.immutability;

import java.util.TreeMap;

public class ImmutablePathOperationMap extends TreeMap<Long, ImmutablePathOperation> {
}
