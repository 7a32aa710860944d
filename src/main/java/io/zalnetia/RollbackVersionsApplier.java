/*
 * Single-method callback taking a snapshot node, its target path versions, two flags and the
 * rollback snapshot; usable as a lambda.
 */
package io.zalnetia;

import io.zalnetia.core.general.rollback.RollbackSnapshot;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

@FunctionalInterface
public interface RollbackVersionsApplier {

  void apply(
      FileNode snapshotNode,
      PathVersions targetPathVersions,
      boolean hasManyFragments,
      boolean isFolder,
      RollbackSnapshot snapshot);
}
