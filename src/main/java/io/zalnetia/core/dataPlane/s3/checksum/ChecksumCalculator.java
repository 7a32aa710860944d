/*
 * Feeds the same bytes to an MD5 digest and, when another algorithm is chosen, to a second digest,
 * then returns both results together.
 */
package io.zalnetia.core.dataPlane.s3.checksum;

import io.zalnetia.core.dataPlane.s3.RequestException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public class ChecksumCalculator {
    private final SupportedChecksum checksum;
    private final MessageDigest md5Digest;
    private final MessageDigest algorithmDigest;

    /**
     * A missing JDK algorithm becomes an InternalError RequestException; a null checksum throws
     * NullPointerException, which is not converted.
     */
    public ChecksumCalculator(SupportedChecksum checksum) throws RequestException {
        try {
            this.checksum = Objects.requireNonNull(checksum);

            md5Digest = MessageDigest.getInstance(SupportedChecksum.MD5.getAlgorithm());

            if (Objects.equals(checksum, SupportedChecksum.MD5)) {
                algorithmDigest = null;
            } else {
                algorithmDigest = MessageDigest.getInstance(checksum.getAlgorithm());
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RequestException(RequestException.Type.InternalError);
        }
    }

    /**
     * For MD5 both fields of the result hold the same array. MessageDigest.digest resets each
     * digest, so a second call covers only bytes fed after the first.
     */
    public ChecksumDigests finish() {
        byte[] md5Digest = this.md5Digest.digest();
        byte[] algorithmDigest;

        if (this.algorithmDigest != null) {
            algorithmDigest = this.algorithmDigest.digest();
        } else {
            algorithmDigest = md5Digest;
        }

        return new ChecksumDigests(md5Digest, algorithmDigest);
    }

    public void update(byte[] bytes) {
        md5Digest.update(bytes);

        if (algorithmDigest != null) {
            algorithmDigest.update(bytes);
        }
    }

    public SupportedChecksum getChecksum() {
        return checksum;
    }
}
