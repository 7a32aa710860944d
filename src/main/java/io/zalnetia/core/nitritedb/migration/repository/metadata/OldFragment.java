/*
 * Wraps a stored fragment record and derives the inode number and index from its key once, at
 * construction. A root node is attached afterwards through setRootNode. toNewFragment converts the
 * record into the newer fragment type, and equals and hashCode rest on the key alone.
 */
package io.zalnetia.core.nitritedb.migration.repository.metadata;

import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentMetadata;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public final class OldFragment {

    private final OldFragmentDBObject dbObject;
    private final long inode;
    private final int index;

    private OldNodeMetadata fragmentRootNode; // cannot be final because it is set later

    /**
     * A null record throws NullPointerException; OldMetadataUtils parses the key twice, once for
     * the inode and once for the index.
     */
    public OldFragment(OldFragmentDBObject objectToWrap) {
        dbObject = Objects.requireNonNull(objectToWrap);
        inode = OldMetadataUtils.getInodeFromFragmentKey(dbObject.getKey());
        index = OldMetadataUtils.getIndexFromFragmentKey(dbObject.getKey());

        fragmentRootNode = null;
    }

    public io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment toNewFragment() {
        // Copies the stored fields except the versioning size, which starts at 0. The fragment is
        // marked downloaded, with next expiry time 0 and modification time set to the current
        // clock in milliseconds.
        var newFrag = new FragmentMetadata(dbObject.getKey());
        newFrag.setCloudVersion(dbObject.getCloudVersion());
        newFrag.setWriteProof(dbObject.getWriteProof());
        newFrag.setParentKey(dbObject.getParentKey());
        newFrag.setChildKeys(dbObject.getChildKeys());
        newFrag.setNamespaceSize(dbObject.getNamespaceSize());
        newFrag.setVersioningSize(0L);
        newFrag.setDownloaded(true);
        newFrag.setNextDtimeToExpire(0L);
        newFrag.setLastModified(System.currentTimeMillis());

        // The Instant is read separately from the millisecond timestamp above, so the two can
        // differ slightly.
        return new io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment(newFrag, Instant.now());
    }

    public OldNodeMetadata getRootNode() {
        return fragmentRootNode;
    }

    public String getPath() {
        // Null until setRootNode has been called with a non-null node.
        if (fragmentRootNode == null) {
            return null;
        }

        return this.fragmentRootNode.getPath();
    }

    public String getKey() {
        return dbObject.getKey();
    }

    public long getInode() {
        return inode;
    }

    public int getIndex() {
        return index;
    }

    public long getCloudVersion() {
        return dbObject.getCloudVersion();
    }

    public long getWriteProof() {
        return dbObject.getWriteProof();
    }

    public String getParentKey() {
        return dbObject.getParentKey();
    }

    public List<String> getChildKeys() {
        return dbObject.getChildKeys();
    }

    public long getNamespaceSize() {
        return dbObject.getNamespaceSize();
    }

    public long getVersioningSize() {
        return dbObject.getVersioningSize();
    }


    /**
     * @param r root node
     */
    public void setRootNode(OldNodeMetadata r) {
        this.fragmentRootNode = r;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getKey());
    }

    @Override
    public boolean equals(Object other) {
        // Two fragments with the same key are equal even when their root nodes or other fields
        // differ; the key is never null because the record rejects a null key.
        return other instanceof OldFragment frag && Objects.equals(getKey(), frag.getKey());
    }

    @Override
    public String toString() {
        return "OldFragment [path=" + (fragmentRootNode != null ? fragmentRootNode.getPath() : null) + ", key=" + getKey() + ", inode=" + inode + ", index=" + index + ", cloudVersion=" + this.getCloudVersion() + ", writeProof=" + getWriteProof() + ", parentkey=" + getParentKey() + ", childKeys="
               + getChildKeys() + ", nsSize=" + this.getNamespaceSize() + ", versioningSize=" + this.getVersioningSize() + "]";
    }

}
