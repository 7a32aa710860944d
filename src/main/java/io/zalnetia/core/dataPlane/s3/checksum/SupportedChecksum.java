/*
 * Lists the checksum algorithms the S3 layer accepts, each mapped to its JCA MessageDigest name.
 */
package io.zalnetia.core.dataPlane.s3.checksum;

import java.util.Objects;

public enum SupportedChecksum {
  MD5("md5"),
  SHA1("sha-1"),
  SHA256("sha-256");

  private final String algorithm;

  SupportedChecksum(String algorithm) {
    this.algorithm = Objects.requireNonNull(algorithm);
  }

  public String getAlgorithm() {
    return algorithm;
  }

  /**
   * Matches the constant name, ignoring case, not the algorithm string: "sha256" finds SHA256,
   * while "sha-256" returns null.
   */
  public static SupportedChecksum fromString(String value) {
    for (SupportedChecksum checksum : SupportedChecksum.values()) {
      if (checksum.name().equalsIgnoreCase(value)) {
        return checksum;
      }
    }

    return null;
  }
}
