/*
 * Keeps per-file S3 flags as bits of a one-byte extended attribute on a FileNode, and exposes only
 * the default bit. setFlag edits the byte in the node's xattr map and saves it, or removes the
 * attribute once no bits remain. A missing attribute and a zero byte both mean that no flags are
 * set.
 */
package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.core.ZalnetiaXAttrs;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.util.Map;

public class S3FileFlags {
    private static final int DEFAULT_FLAG = 0b00000001;

    private static boolean hasFlag(FileNode node, int flag) {
        String xattrKey = ZalnetiaXAttrs.S3_FILE_FLAGS.getKey();
        byte[] value = node.getXattrs().get(xattrKey);
        // A missing value, or a value of any other length, reads as unset.
        if (value == null || value.length != 1) {
            return false;
        }
        // For DEFAULT_FLAG the masked byte is 1 when the bit is set and 0 otherwise.
        return (value[0] & flag) == DEFAULT_FLAG;
    }

    private static void setFlag(FileNode node, int flag, boolean set) {
        String xattrKey = ZalnetiaXAttrs.S3_FILE_FLAGS.getKey();
        Map<String, byte[]> xattrs = node.getXattrs();
        byte[] value = xattrs.get(xattrKey);
        if (set) {
            // A valid single-byte value is changed in place in the map's array, so other bits are
            // kept. A missing or malformed value is replaced by a byte that holds only this flag.
            if (value != null && value.length == 1) {
                value[0] |= flag;
            } else {
                xattrs.put(xattrKey, new byte[]{(byte) flag});
            }
            node.saveXattrs(xattrs, true);
        } else {
            // Clearing a missing or malformed attribute does nothing and saves nothing.
            if (value != null && value.length == 1) {
                value[0] &= ~flag;
                // If the value is 0, remove the attribute to keep it clean
                if (value[0] == 0) {
                    node.removeXattr(xattrKey);
                } else {
                    node.saveXattrs(xattrs, true);
                }
            }
        }
    }

    public static boolean isDefaultFlagSet(FileNode node) {
        return hasFlag(node, DEFAULT_FLAG);
    }

    public static void setDefaultFlag(FileNode node, boolean set) {
        setFlag(node, DEFAULT_FLAG, set);
    }
}
