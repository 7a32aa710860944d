package io.zalnetia;

import java.util.OptionalLong;

/**
 * Mapping between a raw payload and the storage-layer 62_bit inode (with explicit validation of its version).
 * <p>
 * Each implementation is assigned to a specific version which identifies it. The implementations may hold state
 * needed to perform the operations.
 * <p>
 * Implementations: {@link LegacyInodeScheme} and {@link DeploymentInodeScheme}.
 */
public abstract sealed class InodeScheme
        permits
        LegacyInodeScheme,
        DeploymentInodeScheme {
    /** Sign bit index. */
    private static final int SIGN_BIT_INDEX = 63;

    /** Width of the ischeme version tag in the 62_bit storage layout. */
    private static final int VERSION_WIDTH = 1;

    /* Bit layout (62_bit storage inode) */

    /** Ischeme version sits directly below the sign bit. */
    protected static final int VERSION_SHIFT = SIGN_BIT_INDEX - VERSION_WIDTH;
    /** Ischeme version mask (at position {@link #VERSION_SHIFT}). */
    private static final long VERSION_MASK = (1L << VERSION_WIDTH) - 1L;
    /**
     * Mask covering all payload bits (the low 62 bits of the storage inode).
     */
    private static final long PAYLOAD_MASK = (1L << VERSION_SHIFT) - 1L;

    /** The largest payload the ischeme accepts. */
    public abstract long getMaxInode();

    /** Encode a raw payload into a storage-layer (62_bit) inode. */
    public final long encode(long payload) throws IllegalArgumentException {
        // Layout: bit 63 stays zero, bit 62 holds the version, bits 0-61 hold the payload. So
        // every encoded inode is non-negative.
        long inodePayload = this.encodePayload(payload);
        // Payload bits above bit 61 are dropped, not rejected.
        long maskedPayload = inodePayload & PAYLOAD_MASK;
        long iVersion = this.getVersion() & VERSION_MASK;
        return maskedPayload | (iVersion << VERSION_SHIFT);
    }

    /** Ischeme version tag stored at {@link #VERSION_SHIFT} in every inode produced by this ischeme. */
    protected abstract long getVersion();

    protected abstract long encodePayload(long storageInode) throws IllegalArgumentException;

    /** Decode a storage-layer (62_bit) inode into a raw payload, if it belongs to this ischeme. */
    public final OptionalLong decode(long iapiInode) {
        // The version tag must match before the payload is decoded; a mismatch yields empty, so v0
        // and v1 never decode each other's inodes.
        long iVersion = extractVersion(iapiInode);
        if (!this.matchesVersion(iVersion)) {
            return OptionalLong.empty();
        }
        return this.decodePayload(extractPayload(iapiInode));
    }

    /**
     * Whether {@code iVersion} identifies an inode produced by this ischeme.
     */
    protected abstract boolean matchesVersion(long iVersion);

    protected abstract OptionalLong decodePayload(long value);

    /**
     * Extract the ischeme version identifier from the inode. The mask ensures we are considering only the version
     * bit.
     */
    private long extractVersion(long iapiInode) {
        // Shift binds tighter than &, so this is (inode >>> 62) & 1; the unsigned shift keeps the
        // sign bit out.
        return iapiInode >>> VERSION_SHIFT & VERSION_MASK;
    }

    private long extractPayload(long iapiInode) {
        return iapiInode & PAYLOAD_MASK;
    }
}
