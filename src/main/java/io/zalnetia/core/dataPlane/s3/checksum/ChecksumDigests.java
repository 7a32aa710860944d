package io.zalnetia.core.dataPlane.s3.checksum;

/**
 * The digests of one request body: MD5, which gives the ETag, and the requested algorithm's digest
 * (the MD5 array again when MD5 was requested).
 */
public record ChecksumDigests(byte[] md5, byte[] algorithm) {
    /**
     * The MD5 digest, from which the ETag is built.
     */
    public byte[] toBytes() {
        return md5;
    }
}
