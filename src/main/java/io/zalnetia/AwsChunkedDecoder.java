/*
 * Decodes an aws-chunked request body, where each chunk is a hex size, an optional
 * ";chunk-signature=" part, CRLF, that many data bytes and then CRLF. Incoming buffers are copied
 * into a fixed ring buffer. A state machine drains it, switching between reading a header and
 * reading chunk data, and keeps its position in fields across calls to process. Decoded bytes go
 * first to the checksum and then to the consumer with the running offset, which then advances by
 * their length. A zero-size chunk ends the data, and any bytes after it are dropped.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.core.dataPlane.s3.RingBuffer;
import io.zalnetia.core.dataPlane.s3.checksum.ChecksumCalculator;
import io.vertx.core.buffer.Buffer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AwsChunkedDecoder extends BodyProcessor {
    /**
     * Group 1 is the hex size and group 2 the signature, so "400;chunk-signature=ab" gives a size
     * of 1024.
     */
    private static final Pattern CHUNK_HEADER_PATTERN = Pattern.compile("^([0-9a-fA-F]+)(?:;chunk-signature=(.*))?$");
    private static final int BUFFER_SIZE = 8196;
    private static final Charset CHARSET = StandardCharsets.UTF_8;
    private final byte[] CRLF = "\r\n".getBytes(CHARSET);

    /**
     * A chunk header and its CRLF must fit in this buffer together, and a header that fills it
     * without a CRLF is rejected.
     */
    private final RingBuffer buffer = new RingBuffer(BUFFER_SIZE);
    private final AtomicInteger chunkBytesRead = new AtomicInteger();
    private final AtomicInteger chunkSize = new AtomicInteger();
    private final AtomicBoolean inHeader = new AtomicBoolean(true);
    /**
     * Set by the zero-length last chunk; what follows it (trailing checksum headers) is not data.
     */
    private final AtomicBoolean lastChunkSeen = new AtomicBoolean(false);

    public AwsChunkedDecoder(String name, long initialOffset, ChecksumCalculator checksum, ChunkConsumer consumer) {
        super(name, initialOffset, checksum, consumer);
    }

    @Override
    public void process(Buffer buf) throws Exception {
        byte[] data = buf.getBytes();
        int offset = 0;

        while (offset < data.length) {
            // Only what fits in the ring buffer is taken, and the count returned is added to
            // offset. The inner loop drains the ring buffer before the rest of data is written.
            offset += buffer.write(data, offset, data.length - offset);

            while (true) {
                if (lastChunkSeen.get()) {
                    // This check comes first so trailing headers after the last chunk are never
                    // parsed as a chunk header, including in later calls to process.
                    buffer.skip(buffer.available());
                    break;
                }
                if (inHeader.get()) {
                    int headerEndIndex = buffer.indexOf(CRLF);
                    if (headerEndIndex != -1) {
                        byte[] headerBytes = new byte[headerEndIndex];
                        buffer.read(headerBytes, 0, headerEndIndex);
                        buffer.skip(CRLF.length); // Consume CRLF
                        String header = new String(headerBytes, CHARSET);
                        Matcher matcher = CHUNK_HEADER_PATTERN.matcher(header);
                        if (matcher.matches()) {
                            // A size above 7fffffff makes parseInt throw NumberFormatException
                            // rather than the IOException below.
                            chunkSize.set(Integer.parseInt(matcher.group(1), 16));
                            String signature = matcher.group(2); // the chunk signature is not validated
                            inHeader.set(false);
                            chunkBytesRead.set(0);
                            lastChunkSeen.set(chunkSize.get() == 0);
                        } else {
                            String msg = "Bad chunk header format";
                            Loggers.systemLogger.error(msg);
                            throw new IOException(msg);
                        }
                    } else if (buffer.remaining() == 0) {
                        String msg = "Chunk header cannot be found";
                        Loggers.systemLogger.error(msg);
                        throw new IOException(msg);
                    } else {
                        // The header is still incomplete, so the decoder waits for the next
                        // buffer.
                        break;
                    }
                } else {
                    int remainingChunkData = chunkSize.get() - chunkBytesRead.get();
                    // For example, with a size of 10, 4 bytes already read and 20 bytes buffered,
                    // 6 bytes are read. The trailing CRLF and the next header stay in the buffer.
                    int bytesToRead = Math.min(buffer.available(), remainingChunkData);
                    if (bytesToRead > 0) {
                        byte[] chunkData = new byte[bytesToRead];
                        buffer.read(chunkData, 0, chunkData.length);
                        checksum.update(chunkData);
                        consumer.apply(chunkData, this.offset);
                        this.offset += chunkData.length;
                        chunkBytesRead.set(chunkBytesRead.get() + bytesToRead);
                    }

                    // If the trailing CRLF has not arrived yet, the decoder stays in data mode.
                    // The next pass reads 0 bytes and breaks, and the CRLF is consumed once more
                    // input comes.
                    if (chunkBytesRead.get() == chunkSize.get() && buffer.available() >= CRLF.length) {
                        buffer.skip(CRLF.length); // Consume CRLF
                        inHeader.set(true);
                        // The next chunk header may already be buffered.
                        continue;
                    }

                    // Nothing more of this chunk is buffered, so processing stops until process is
                    // called again.
                    if (bytesToRead == 0) {
                        break;
                    }
                }
            }
        }
    }
}
