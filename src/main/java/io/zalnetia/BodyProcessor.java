/*
 * Base class for body processors. It holds the checksum and consumer that each process
 * implementation feeds, plus a public running offset that starts at initialOffset and that
 * subclasses advance.
 */
package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.checksum.ChecksumCalculator;
import io.vertx.core.buffer.Buffer;

public abstract class BodyProcessor {
    protected final String name;
    protected final ChecksumCalculator checksum;
    protected ChunkConsumer consumer;
    public long offset;

    public BodyProcessor(String name, long initialOffset, ChecksumCalculator checksum, ChunkConsumer consumer) {
        this.name = name;
        this.offset = initialOffset;
        this.checksum = checksum;
        this.consumer = consumer;
    }

    public abstract void process(Buffer buffer) throws Exception;

    public ChecksumCalculator getChecksum() {
        return checksum;
    }
}
