/*
 * Gzips and un-gzips whole byte arrays in memory. On an IOException, either method prints the
 * stack trace and returns null, so callers must handle a null result.
 */
package io.zalnetia.common.util.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipCodec {
  /// Method to compress the input byte array
  public static byte[] compress(byte[] input) {
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzos = new GZIPOutputStream(bos)) {
      gzos.write(input, 0, input.length);
      // finish writes the GZIP trailer into bos, so the bytes read on the next line form a
      // complete stream.
      gzos.finish();
      return bos.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }

  /// Method to decompress the input byte array
  public static byte[] decompress(byte[] input) {
    try (ByteArrayInputStream bis = new ByteArrayInputStream(input);
        GZIPInputStream gzis = new GZIPInputStream(bis); ) {

      return gzis.readAllBytes();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }
}
