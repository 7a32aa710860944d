package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.zalnetia.core.dataPlane.s3.checksum.ChecksumCalculator;
import io.zalnetia.core.dataPlane.s3.checksum.SupportedChecksum;
import io.vertx.core.buffer.Buffer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Draft: add when AwsChunkedDecoder's chain (RequestException -> S3RequestContext) compiles. */
class AwsChunkedDecoderTest {
    @Test
    void signedAndUnsignedChunksDecodeWhateverTheBufferSplit() throws Exception {
        String signed = "5;chunk-signature=a1\r\nhello\r\n6;chunk-signature=b2\r\n world\r\n0;chunk-signature=c3\r\n"
                + "x-amz-checksum-crc32:NhCmhg==\r\nx-amz-trailer-signature:d4\r\n\r\n";
        String unsigned = "5\r\nhello\r\n6\r\n world\r\n0\r\nx-amz-checksum-crc32:NhCmhg==\r\n\r\n";
        for (String body : new String[] {signed, unsigned}) {
            byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
            for (int split = 1; split < bytes.length; split++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                AwsChunkedDecoder decoder = new AwsChunkedDecoder("k", 0L, new ChecksumCalculator(SupportedChecksum.MD5),
                        (chunk, offset) -> {
                            assertEquals(out.size(), offset);
                            out.write(chunk);
                        });
                decoder.process(Buffer.buffer().appendBytes(bytes, 0, split));
                decoder.process(Buffer.buffer().appendBytes(bytes, split, bytes.length - split));
                assertEquals("hello world", out.toString(StandardCharsets.US_ASCII), "split at " + split);
            }
        }
    }
}
