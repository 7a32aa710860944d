/*
 * Computes SHA-256 digests of strings, byte arrays and sequences of ByteBuffers, optionally
 * returned as Base64 text. A missing SHA-256 provider is turned into a RuntimeException.
 */
package io.zalnetia;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

public class Sha2562 {

  /**
   * Text is hashed as UTF-8, and the 32-byte digest comes back as 44 Base64 characters.
   */
  public static String sha256Encoded(String str) {
    return Base64Codec.encodeBase64(sha256OfString(str));
  }

  public static byte[] sha256OfString(String str) {
    return sha256(str.getBytes(StandardCharsets.UTF_8));
  }

  public static byte[] sha256(byte[] plainBytes) {
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      return digest.digest(plainBytes);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Buffers are hashed in iteration order as one continuous input. MessageDigest.update consumes
   * each buffer's remaining bytes and moves its position to the limit, so a caller that reuses a
   * buffer must pass a duplicate or rewind it.
   */
  public static byte[] sha256Buffers(Iterable<ByteBuffer> buffers) {
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      Iterator<ByteBuffer> bufferIter = buffers.iterator();
      while (bufferIter.hasNext()) {
        digest.update(bufferIter.next());
      }
      return digest.digest();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  public static byte[] digest(byte[] bytes) {
    return sha256(bytes);
  }

  public static byte[] digest(io.zalnetia.objectStorage.ec.EC.BlockBytes bytes) {
    return sha256Buffers(bytes);
  }
}
