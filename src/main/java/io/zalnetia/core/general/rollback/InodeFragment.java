/*
 * Immutable pairing of an inode number with a Fragment; the constructor does no checking, so the
 * fragment may be null.
 */
package io.zalnetia.core.general.rollback;

import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;

public class InodeFragment {
    private final long inode;
    private final Fragment fragment;

    public InodeFragment(long inode, Fragment fragment) {
        this.inode = inode;
        this.fragment = fragment;
    }

    public long getInode() {
        return inode;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
