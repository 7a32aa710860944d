package io.zalnetia;

import java.util.Objects;

/**
 * A block version id ("inode_block_version") that may also carry the hash of the block's data,
 * as conflict maps key their block locations by name and hash.
 */
public class BlockKey extends BlockVersionId {
    private final String hash;

    public BlockKey(long inode, int blockNumber, long version) {
        super(inode, blockNumber, version);
        this.hash = null;
    }

    public BlockKey(String versionId, String hash) {
        this(BlockVersionId.parseVersionId(versionId), hash);
    }

    private BlockKey(BlockVersionId id, String hash) {
        super(id.getInode(), id.getBlockNumber(), id.getVersion());
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(hash);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && (!(o instanceof BlockKey other) || Objects.equals(hash, other.hash));
    }
}
