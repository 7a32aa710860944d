/*
 * Single-method callback that applies a rollback snapshot at a given version under a root node,
 * with a map from ids to inode fragments, so a lambda can supply the behaviour.
 */
package io.zalnetia;

import io.zalnetia.common.userErrors.UserErrorWithCauseAndDetail;
import io.zalnetia.core.general.rollback.InodeFragment;
import io.zalnetia.core.general.rollback.RollbackSnapshot;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.util.List;
import java.util.Map;

@FunctionalInterface
public interface RollbackApplier {
    void apply(FileNode rootNode, RollbackSnapshot rollback, long version, String userId, boolean clientFacing, Map<Long, List<InodeFragment>> defaultIdMap) throws InternalErrorException, UserErrorWithCauseAndDetail, NoSpaceException;
}
