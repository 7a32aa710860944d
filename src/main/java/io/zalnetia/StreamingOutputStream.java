package io.zalnetia;

import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.streams.ReadStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * Turns bytes written on a worker thread into a Vert.x read stream, so they can be piped to an HTTP
 * response. The writer blocks while too many chunks wait for the reader. Once released, further
 * writes fail, which stops the writer.
 */
public class StreamingOutputStream extends OutputStream implements ReadStream<Buffer> {
    private static final int MAX_QUEUED = 16;

    private final Context context;
    private final Object lock = new Object();
    private int queued;
    private volatile boolean released;

    // The fields below are used on the context thread only.
    private final ArrayDeque<Buffer> pending = new ArrayDeque<>();
    private long demand = Long.MAX_VALUE;
    private boolean ended;
    private boolean endDelivered;
    private Handler<Buffer> handler;
    private Handler<Void> endHandler;

    public StreamingOutputStream(Vertx vertx) {
        this.context = vertx.getOrCreateContext();
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        if (length == 0) {
            return;
        }
        synchronized (lock) {
            while (queued >= MAX_QUEUED && !released) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while streaming", e);
                }
            }
            if (released) {
                throw new IOException("Stream released");
            }
            queued++;
        }
        Buffer chunk = Buffer.buffer(length).appendBytes(bytes, offset, length);
        context.runOnContext(v -> {
            pending.add(chunk);
            deliver();
        });
    }

    /**
     * Ends the stream once every written chunk has been read.
     */
    @Override
    public void close() {
        context.runOnContext(v -> {
            ended = true;
            deliver();
        });
    }

    /**
     * Drops what is still queued and makes every later write fail.
     */
    public void release() {
        synchronized (lock) {
            released = true;
            lock.notifyAll();
        }
        context.runOnContext(v -> pending.clear());
    }

    /**
     * Runs at once when already on the stream's context, so a reader's pause takes effect before
     * the next chunk.
     */
    private void onContext(Runnable action) {
        if (Vertx.currentContext() == context) {
            action.run();
        } else {
            context.runOnContext(v -> action.run());
        }
    }

    private void deliver() {
        while (demand > 0 && !pending.isEmpty()) {
            if (demand != Long.MAX_VALUE) {
                demand--;
            }
            Buffer chunk = pending.poll();
            synchronized (lock) {
                queued--;
                lock.notifyAll();
            }
            if (handler != null && !released) {
                handler.handle(chunk);
            }
        }
        if (ended && pending.isEmpty() && !endDelivered) {
            endDelivered = true;
            if (endHandler != null) {
                endHandler.handle(null);
            }
        }
    }

    @Override
    public StreamingOutputStream exceptionHandler(Handler<Throwable> handler) {
        // writing never fails on the reader's side: a failed write reaches the writer instead
        return this;
    }

    @Override
    public StreamingOutputStream handler(Handler<Buffer> handler) {
        this.handler = handler;
        return this;
    }

    @Override
    public StreamingOutputStream pause() {
        onContext(() -> demand = 0);
        return this;
    }

    @Override
    public StreamingOutputStream resume() {
        return fetch(Long.MAX_VALUE);
    }

    @Override
    public StreamingOutputStream fetch(long amount) {
        onContext(() -> {
            demand = amount == Long.MAX_VALUE || demand + amount < 0 ? Long.MAX_VALUE : demand + amount;
            deliver();
        });
        return this;
    }

    @Override
    public StreamingOutputStream endHandler(Handler<Void> endHandler) {
        this.endHandler = endHandler;
        return this;
    }
}
