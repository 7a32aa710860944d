package io.zalnetia;

import io.zalnetia.core.directoryService.ns.NamespaceInfo;

import java.nio.charset.StandardCharsets;
import java.util.OptionalLong;

import org.apache.commons.math.util.MathUtils;

/**
 * The legacy (v0) ischeme, with version {@link #VERSION} <b>zero</b>.
 * <p>
 * It builds a prefix from a checksum of the namespace name and id, and prepends its decimal digits to the decimal
 * digits of each payload.
 */
public final class LegacyInodeScheme extends InodeScheme {

    private static final long VERSION = 0L;

    private static final int INT_SIZE_BITS = Integer.SIZE;

    /**
     * Number of bits of {@link #MAX_DECIMAL_INODE}.
     */
    private static final int MAX_DIGIT_COUNT = 30;

    /** Largest value with {@link #MAX_DIGIT_COUNT} bits. */
    private static final long MAX_DECIMAL_INODE = 1073741823L;

    public static LegacyInodeScheme create(NamespaceInfo namespace) {
        return new LegacyInodeScheme(namespace.getId(), namespace.getName());
    }

    /**
     * This namespace prefix is the checksum of the ns name and id.
     */
    private final long prefixHash;

    /** String representation of {@link #prefixHash}. */
    private final String prefix;

    /**
     * Create a new legacy ischeme whose inodes are prefixed per namespace.
     *
     * @param namespace_id   The id of the namespace this legacy ischeme is responsible for.
     * @param namespace_name The name of the namespace this legacy ischeme is responsible for.
     */
    private LegacyInodeScheme(String namespace_id, String namespace_name) {
        // The prefix is the CRC-32C of the name followed by the id, as UTF-8 bytes; the same
        // namespace always gets the same prefix.
        long hashed = Crc32cChecksum
                .checksum((namespace_name + namespace_id).getBytes(StandardCharsets.UTF_8));
        this.prefixHash = hashed;
        this.prefix = Long.toString(hashed);
    }

    @Override
    public long getMaxInode() {
        // Returns 999999999, the largest nine-digit number, since log10(1073741823) truncates to
        // 9.
        return MAX_INODE;
    }

    @Override
    protected long getVersion() {
        return VERSION;
    }

    @Override
    protected long encodePayload(long storageInode) throws IllegalArgumentException {
        // The payload must lie in 0..MAX_INODE, so it has at most nine decimal digits.
        if (storageInode > MAX_INODE) {
            throw new IllegalArgumentException("v0 inode number exceeds maximum number allowed");
        } else if (storageInode < 0) {
            throw new IllegalArgumentException("v0 inode number is negative");
        }

        // Shift the prefix left by the number of decimal digits of the payload.
        int existingLen = extractVersion(storageInode);
        // Example: prefix 123 with payload 45 (two digits) gives 123 * 100 + 45 = 12345. Payload 0
        // counts as one digit, giving 1230.
        int len = (int) Math.pow(10, existingLen);
        return this.prefixHash * len + storageInode;
    }

    /** Number of decimal digits of a non-negative number. */
    private static int extractVersion(long inode) {
        long input = inode;
        int len = 1;
        // Example: 0 and 9 give 1, 10 gives 2, 999999999 gives 9.
        while (input / 10L > 0L) {
            input /= 10L;
            len++;
        }
        return len;
    }

    @Override
    protected boolean matchesVersion(long iVersion) {
        return iVersion == 0L;
    }

    @Override
    protected OptionalLong decodePayload(long iapiInode) {
        // Example: with prefix 123, 12345 decodes to 45; a value not starting with 123 belongs to
        // another namespace.
        String input = Long.toString(iapiInode);

        // Still need to check that the input is based on the correct namespace prefix!
        if (!input.startsWith(this.prefix)) {
            return OptionalLong.empty();
        }

        String raw = input.substring(this.prefix.length());

        // An inode equal to the prefix alone carries no payload.
        if (raw.isEmpty()) {
            return OptionalLong.empty();
        }

        // Parse the remaining string as a number.
        return OptionalLong.of(Long.parseLong(raw));
    }

    /** Largest payload this ischeme accepts: the largest all-nines number below {@link #MAX_DECIMAL_INODE}. */
    private static final long MAX_INODE = MathUtils.pow(10L, (int) Math.log10(MAX_DECIMAL_INODE)) - 1L;
}
