package io.zalnetia;

/**
 * Maps the inodes the file system hands out to the storage-layer inodes that an
 * {@link InodeScheme} decodes: a trash inode maps to its live counterpart.
 */
public final class InodeMapper {
    private InodeMapper() {
    }

    public static long toStorageInode(long inode) {
        return TrashInodes.toLiveInode(inode);
    }
}
