/*
 * Wraps a writable channel so writes can be stopped: once the flag is set, each later write throws
 * an IOException, while isOpen and close still go straight to the wrapped channel.
 */
package io.zalnetia;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CancellableWriteChannel implements WritableByteChannel {
    private final WritableByteChannel channel;
    private final AtomicBoolean cancelled;

    public CancellableWriteChannel(WritableByteChannel channel)
    {
        this(channel, new AtomicBoolean(false));
    }

    /**
     * Sharing one AtomicBoolean among several wrappers lets a single cancel call stop all of them.
     */
    public CancellableWriteChannel(WritableByteChannel channel, AtomicBoolean cancelled)
    {
        this.channel = channel;
        this.cancelled = cancelled;
    }

    public void cancel()
    {
        cancelled.set(true);
    }

    public boolean isCancelled()
    {
        return cancelled.get();
    }

    @Override
    public int write(ByteBuffer byteBuffer) throws IOException {
        // The flag is read only before a write starts.
        if (cancelled.get())
            throw new IOException("Write cancelled");
        return channel.write(byteBuffer);
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
