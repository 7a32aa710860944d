package io.zalnetia;

import io.zalnetia.core.directoryService.ns.NamespaceInfo;

import java.util.Objects;
import java.util.OptionalLong;

/**
 * The deployment-local ischeme (v1).
 * <p>
 * Uses the 62_bit storage payload. Combines a per-deployment prefix, built from the bit-reversed deployment index,
 * in the top payload bits with a counter in the remaining low bits.
 */
public final class DeploymentInodeScheme extends InodeScheme {

    private static final long VERSION = 1L;

    /**
     * The number of bits available in the payload.
     */
    private static final int PAYLOAD_BITS = VERSION_SHIFT;
    /**
     * The maximum inode *payload*: all remaining payload bits which are not used by the deployment prefix.
     */
    private final long maxInode;
    /** Deployment-index prefix in the top payload bits. */
    private final long deploymentPrefix;
    /**
     * Bit mask for checking whether a 62_bit inode matches this layout.
     */
    private final long deploymentMask;

    /** Bit mask for decoding the payload */
    private final long payloadMask;

    public static DeploymentInodeScheme create(NamespaceInfo namespaceInfo) {
        return new DeploymentInodeScheme(namespaceInfo.getDeploymentIndex(), namespaceInfo.getMaxDeploymentIndex());
    }

    /**
     * Creates a new ischeme for the given deployment.
     *
     * @param deploymentIndex Unique index identifying the deployment.
     * @param highestIndex    The highest deployment index that may appear.
     */
    DeploymentInodeScheme(int deploymentIndex, int highestIndex) {
        long iDeploymentIndex = deploymentIndex;
        long iHighestIndex = highestIndex;
        // The index must lie in 0..highestIndex. The adjusted bound below is
        // highestOneBit(highestIndex + 1) - 1: 8191 gives 8191, while 10 gives 7.
        Objects.checkIndex(iDeploymentIndex, iHighestIndex + 1L);

        // Adjusted highest index: one below the highest power of two not above highestIndex + 1.
        final long iHighestPossibleIndex = extractVersion(iHighestIndex + 1L) - 1L;

        // Re-verify that the index fits into the adjusted upper bound.
        Objects.checkIndex(iDeploymentIndex, iHighestPossibleIndex + 1L);

        // A highestIndex that is not one below a power of two shrinks the range; with 10, indices
        // 8 to 10 fail the second check.
        int numBitsOfHighest = extractPayload(iHighestPossibleIndex);
        if (numBitsOfHighest > PAYLOAD_BITS) {
            throw new IllegalArgumentException(
                    String
                            .format(
                                    "max deployment index ('%d') is too large (adjusted max index '%d' must not exceed '%d')",
                                    highestIndex,
                                    iHighestPossibleIndex,
                                    4611686018427387903L));
        }

        // Payload bits left unused by the deployment index.
        int remainingBits = PAYLOAD_BITS - numBitsOfHighest;

        // The reversed deployment index is placed so that its bits end right below the payload's top bit.
        int index = PAYLOAD_BITS - extractPayload(iDeploymentIndex);
        // Example with highestIndex 8191: the index takes 13 bits and leaves 49. So maxInode is
        // 2^49 - 1, and the mask covers bits 49-61.
        this.maxInode = (1L << remainingBits) - 1L;
        // Example: index 6 (110) reverses to 011 and shifts by 62 - 3 = 59, setting bits 59 and
        // 60. Index 0 gives prefix 0.
        this.deploymentPrefix = reverseBits(iDeploymentIndex) << index;
        this.deploymentMask = ((1L << numBitsOfHighest) - 1L) << remainingBits;
        this.payloadMask = (1L << remainingBits) - 1L;
    }

    /**
     * Highest set bit of the input.
     */
    private static long extractVersion(long input) {
        return Long.highestOneBit(input);
    }

    /**
     * Number of bits needed to represent the given non-negative value (at least 1).
     */
    private static int extractPayload(long numValues) {
        if (numValues < 0) {
            throw new IllegalArgumentException("numBitsOf function only supports non-negative numbers");
        } else if (numValues == 0L) {
            // Zero still counts as one bit.
            return 1;
        }

        int leadingZeros = Long.numberOfLeadingZeros(numValues);

        return (Long.SIZE - leadingZeros);
    }

    /**
     * Reverses the bits in the given {@code value}, only across its significant bits (from the highest set bit
     * down).
     */
    private static long reverseBits(long value) {
        long input = value;
        int leadingZeros = Long.numberOfLeadingZeros(value);
        // For zero the shift is skipped and the result stays zero.
        if (leadingZeros < Long.SIZE) {
            input = value << leadingZeros;
        }

        return Long.reverse(input);
    }

    @Override
    public long getMaxInode() {
        return this.maxInode;
    }

    @Override
    protected long getVersion() {
        return VERSION;
    }

    @Override
    protected long encodePayload(long storageInode) throws IllegalArgumentException {
        if (storageInode > this.maxInode) {
            throw new IllegalArgumentException("v1 inode number exceeds maximum number allowed");
        } else if (storageInode < 0) {
            throw new IllegalArgumentException("v1 inode number is negative");
        }

        // OR is enough: a payload up to maxInode fits below the prefix bits, so the two never
        // overlap.
        return this.deploymentPrefix | storageInode;
    }

    @Override
    protected boolean matchesVersion(long iVersion) {
        return iVersion == 1L;
    }

    /**
     * Every deployment bit must equal this prefix, zeros included, before the payload is returned.
     */
    @Override
    protected OptionalLong decodePayload(long iapiInode) {
        // Check the deployment prefix bits.
        if ((iapiInode & this.deploymentMask) != this.deploymentPrefix) {
            return OptionalLong.empty();
        }

        // Remove the deployment prefix.
        return OptionalLong.of(iapiInode & this.payloadMask);
    }
}
