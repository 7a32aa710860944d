/*
 * Passes each body buffer on unchanged. The whole buffer updates the checksum and goes to the
 * consumer at the current offset, and then the offset advances by the buffer's length.
 */
package io.zalnetia;

import io.zalnetia.core.dataPlane.s3.checksum.ChecksumCalculator;
import io.vertx.core.buffer.Buffer;

public class PassthroughProcessor extends BodyProcessor {
    public PassthroughProcessor(String name, long initialOffset, ChecksumCalculator checksum, ChunkConsumer consumer) {
        super(name, initialOffset, checksum, consumer);
    }

    @Override
    public void process(Buffer buf) throws Exception {
        byte[] bufBytes = buf.getBytes();
        checksum.update(bufBytes);
        consumer.apply(bufBytes, this.offset);
        this.offset += bufBytes.length;
    }
}
