package io.zalnetia.common.util.compress;

import com.github.luben.zstd.Zstd;

public class ZstdCodec {
  /** Method to compress the input byte array. */
  public static byte[] compress(byte[] input) {
    try {
      return Zstd.compress(input);
    } catch (RuntimeException e) {
      throw new RuntimeException(e);
    }
  }

  /** Method to decompress the input byte array */
  public static byte[] decompress(byte[] input, int sizeHint) {
    try {
      // zstd-jni uses sizeHint as the size of the output buffer, so it must cover the decompressed
      // length.
      return Zstd.decompress(input, sizeHint);
    } catch (RuntimeException e) {
      throw new RuntimeException(e);
    }
  }
}
