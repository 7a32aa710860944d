/*
 * Buffers one DbOperation per block metadata, built from the inode, offset, length and encoded
 * reference. flushTo hands them to a MetadataDBOperand in insertion order and then empties the
 * buffer.
 */
package io.zalnetia.core.rocksdb.repository.metadata;

import java.util.ArrayList;
import java.util.List;

class PendingOps {
    private final List<DbOperation> ops = new ArrayList<>();

    void add(long inode, BlockMetadata meta) {
        // A direct reference is encoded on its own; otherwise the reference base and index are
        // encoded together.
        if (meta.getReference() != null) {
            ops.add(
                    new DbOperation(
                            inode, meta.getOffset(), meta.getLength(), KeyCodec.encode(meta.getReference())));
        } else {
            ops.add(
                    new DbOperation(
                            inode, meta.getOffset(), meta.getLength(), KeyCodec.encode(meta.getReferenceBase(), meta.getReferenceIndex())));
        }
    }

    void flushTo(MetadataDBOperand db) {
        for (DbOperation op : ops) {
            db.addFileHistoryBlockState(op);
        }
        ops.clear();
    }
}
