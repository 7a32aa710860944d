/*
 * Names two kinds of change, PUT and DELETE, within this package.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

enum ChildrenOpType {
    PUT,
    DELETE;
}
