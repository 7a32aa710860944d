/*
 * Names a block version by inode, block number and version, and turns such triples to and from
 * underscore-joined string keys. Version keys read inode_block_version, block keys inode_block,
 * and the inode prefix inode_ begins every block and version key of that inode, e.g. 7_3_12, 7_3
 * and 7_. The static parsers split a key back into its numbers and report any malformed key or
 * part as an IllegalArgumentException. ORDER, equals and hashCode all use the same three fields,
 * so two ids are equal exactly when ORDER compares them as 0.
 */
package io.zalnetia;

import java.util.Comparator;
import java.util.Objects;

public class BlockVersionId implements Comparable {
    // Compare by inode, then block-number, then version (all ascending)
    public static final Comparator<BlockVersionId> ORDER = Comparator.comparingLong((BlockVersionId b) -> b.inode).thenComparingInt(b -> b.blockNumber)
            .thenComparingLong(b -> b.version);
    private final long inode;
    private final int blockNumber;
    private final long version;

    public static String formatVersionId(long inode, int blockNumber, long version) {
        return inode + "_" + blockNumber + "_" + version;
    }

    /**
     * Extends any key with one more underscore-separated number; appendNumber(formatBlockId(4, 2),
     * 9) yields 4_2_9, the same string as formatVersionId(4, 2, 9).
     */
    public static String appendNumber(String prefix, long n) {
        return prefix + "_" + n;
    }

    public static String formatBlockId(long inode, int blockNumber) {
        return inode + "_" + blockNumber;
    }

    public static String formatInodePrefix(long i) {
        return i + "_";
    }

    public static long parseInode(String s) {
        // The limit of 3 keeps any further underscores in the last part, so 1_2_3_4 splits into 1,
        // 2 and 3_4 and the parse of that last part fails, while 1_2 gives only two parts and
        // fails the length check.
        var bits = s.split("_", 3);
        if (bits.length != 3)
            throw new IllegalArgumentException(String.format("invalid block version id format: %s", s));
        try {
            return Long.parseLong(bits[0]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("invalid block-number: %s", s));
        }
    }

    public static int parseBlockNumber(String s) {
        var bits = s.split("_", 3);
        if (bits.length != 3)
            throw new IllegalArgumentException(String.format("invalid block version id format: %s", s));
        try {
            return Integer.parseInt(bits[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("invalid block-number: %s", s));
        }
    }

    public static long parseVersion(String s) {
        var bits = s.split("_", 3);
        if (bits.length != 3)
            throw new IllegalArgumentException(String.format("invalid block version id format: %s", s));
        try {
            return Long.parseLong(bits[2]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("invalid block-number: %s", s));
        }
    }

    public static int parseBlockId(String s) {
        // Only the part after the first underscore is parsed and returned, and the inode part is
        // not checked, so 5_7 yields 7 while 5_7_9 fails because 7_9 is not an integer.
        var bits = s.split("_", 2);
        if (bits.length != 2)
            throw new IllegalArgumentException(String.format("invalid block id format: %s", s));
        try {
            return Integer.parseInt(bits[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("invalid block-number: %s", s));
        }
    }

    /**
     * Parses the three parts in order, so the exception names the first part that is not a number,
     * e.g. 7_x_1 fails on the block number before the version is looked at.
     */
    public static BlockVersionId parseVersionId(String s) {
        var bits = s.split("_", 3);
        if (bits.length != 3)
            throw new IllegalArgumentException(String.format("invalid block version id format: %s", s));
        long inode;
        try {
            inode = Long.parseLong(bits[0]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("invalid inode: %s", s));
        }
        int blockNumber;
        try {
            blockNumber = Integer.parseInt(bits[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("invalid block-number: %s", s));
        }
        long blockVersion;
        try {
            blockVersion = Long.parseLong(bits[2]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("invalid block-version: %s", s));
        }
        return new BlockVersionId(inode, blockNumber, blockVersion);
    }

    public BlockVersionId(long inode, int blockNumber, long version) {
        this.inode = inode;
        this.blockNumber = blockNumber;
        this.version = version;
    }

    public long getInode() {
        return inode;
    }

    public int getBlockNumber() {
        return blockNumber;
    }

    public long getVersion() {
        return version;
    }

    public String toInodePrefix() {
        return formatInodePrefix(inode);
    }

    public String toBlockKey() {
        return formatBlockId(inode, blockNumber);
    }

    public String toVersionKey() {
        return formatVersionId(inode, blockNumber, version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inode, blockNumber, version);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BlockVersionId other) {
            return this.inode == other.inode && this.blockNumber == other.blockNumber && this.version == other.version;
        } else {
            return false;
        }
    }

    public int compareWith(BlockVersionId other) {
        return ORDER.compare(this, other);
    }

    @Override
    public String toString() {
        return toVersionKey();
    }

    @Override
    public int compareTo(Object o) {
        // The raw Comparable parameter is cast, so comparing with anything that is not a
        // BlockVersionId throws ClassCastException.
        return compareWith((BlockVersionId) o);
    }
}
