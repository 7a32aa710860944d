/*
 * Compresses a byte array at Deflater level 2 and restores it with Inflater, draining each side
 * into a growing buffer in 1024-byte chunks. Checked failures come back as a RuntimeException that
 * wraps the cause.
 */
package io.zalnetia.common.util.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Deflate compression and decompression. */
public class DeflateCodec {

  /** Deflate the bytes */
  public static byte[] compress(byte[] bytes) {
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
      Deflater deflater = new Deflater(2);
      deflater.setInput(bytes);
      // finish must be called before the loop, because otherwise finished stays false and deflate
      // keeps returning 0 once the input is consumed, so the loop would not end.
      deflater.finish();

      byte[] buffer = new byte[1024];
      while (!deflater.finished()) {
        int count = deflater.deflate(buffer);
        baos.write(buffer, 0, count);
      }

      byte[] output = baos.toByteArray();
      deflater.end();
      return output;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Inflate the bytes */
  public static byte[] decompress(byte[] bytes) {
    Inflater decompresser = new Inflater();
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length)) {
      decompresser.setInput(bytes);
      byte[] buffer = new byte[1024];
      while (!decompresser.finished()) {
        int count = decompresser.inflate(buffer);
        // If inflate produces nothing while the stream is unfinished and it wants more input or a
        // dictionary, the data is truncated or needs a dictionary. Throwing here keeps the loop
        // from spinning forever.
        if (count == 0 && !decompresser.finished() && (decompresser.needsInput() || decompresser.needsDictionary())) {
          throw new DataFormatException("Incomplete deflate data");
        }
        baos.write(buffer, 0, count);
      }
      return baos.toByteArray();
    } catch (DataFormatException | IOException e) {
      throw new RuntimeException(e);
    } finally {
      decompresser.end();
    }
  }
}
