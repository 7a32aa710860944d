/*
 * Maps each compression scheme to a one-character UTF-8 tag that can be stored next to compressed
 * bytes and read back later. The same constant also selects the codec for compression and
 * decompression. fromBytes turns a stored tag back into a constant, and the dispatch methods then
 * route to DeflateCodec or ZstdCodec.
 */
package io.zalnetia.common.util.compress;

import java.nio.charset.StandardCharsets;

public enum CompressionProtocol {
  DEFLATE("0"),
  ZSTD("1");

  private final String compressionProtocol;

  private CompressionProtocol(String compressionProtocol) {
    this.compressionProtocol = compressionProtocol;
  }

  public byte[] getCompressionProtocolAsBytes() {
    return this.compressionProtocol.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Matching is case-insensitive across all constants. Any unmatched tag, including an empty
   * array, returns null rather than throwing, so callers must check before dispatching.
   */
  public static CompressionProtocol fromBytes(byte[] bytes) {
    String str = new String(bytes, StandardCharsets.UTF_8);
    for (CompressionProtocol compressionProtocol : CompressionProtocol.values()) {
      if (compressionProtocol.compressionProtocol.equalsIgnoreCase(str)) {
        return compressionProtocol;
      }
    }

    return null;
  }

  public static CompressionProtocol getDefaultCompressionProtocol() {
    return DEFLATE;
  }

  public static CompressionProtocol getCurrentCompressionProtocol() {
    return ZSTD;
  }

  public static byte[] compress(CompressionProtocol compressionProtocol, byte[] from) {
    return switch (compressionProtocol) {
      case DEFLATE -> DeflateCodec.compress(from);
      case ZSTD -> ZstdCodec.compress(from);
      default -> throw new AssertionError(
          String.format("Unexpected compression protocol %s", compressionProtocol));
    };
  }

  /**
   * Only the Zstd path receives sizeHint; the Deflate path ignores it and lets its output buffer
   * grow as needed.
   */
  public static byte[] decompress(
      CompressionProtocol compressionProtocol, byte[] from, int sizeHint) {
    return switch (compressionProtocol) {
      case DEFLATE -> DeflateCodec.decompress(from);
      case ZSTD -> ZstdCodec.decompress(from, sizeHint);
      default -> throw new AssertionError(
          String.format("Unexpected compression protocol %s", compressionProtocol));
    };
  }
}
