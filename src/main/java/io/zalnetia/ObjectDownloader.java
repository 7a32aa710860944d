package io.zalnetia;

import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.streams.ReadStream;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Semaphore;

/**
 * The body of an object download as a Vert.x ReadStream: a read task writes chunks from its own
 * thread, and they are handed to the pipe on the Vert.x context that created the downloader. A
 * writer blocks while MAX_PENDING chunks wait, so a slow client slows the read.
 */
public class ObjectDownloader implements ReadStream<Buffer> {
    private static final int MAX_PENDING = 8;

    private final Context context;
    private final Semaphore room = new Semaphore(MAX_PENDING);
    private final Queue<Buffer> pending = new ArrayDeque<>();
    private Handler<Buffer> handler;
    private Handler<Void> endHandler;
    private Handler<Throwable> exceptionHandler;
    private long demand = Long.MAX_VALUE;
    private boolean closed;
    private boolean ended;

    public ObjectDownloader(Vertx vertx) {
        this.context = vertx.getOrCreateContext();
    }

    /**
     * Copies the bytes, since the caller reuses its buffer. Blocks while the queue is full.
     */
    public void write(byte[] bytes, int offset, int length) throws InterruptedException {
        room.acquire();
        Buffer chunk = Buffer.buffer(length).appendBytes(bytes, offset, length);
        context.runOnContext(v -> {
            if (ended) {
                room.release();
            } else {
                pending.add(chunk);
                drain();
            }
        });
    }

    /**
     * Ends the stream once the queued chunks are delivered.
     */
    public void close() {
        context.runOnContext(v -> {
            closed = true;
            drain();
        });
    }

    public void fail(Throwable error) {
        context.runOnContext(v -> {
            if (!ended) {
                ended = true;
                room.release(pending.size());
                pending.clear();
                if (exceptionHandler != null) {
                    exceptionHandler.handle(error);
                }
            }
        });
    }

    private void drain() {
        while (demand > 0 && !pending.isEmpty() && !ended) {
            Buffer chunk = pending.poll();
            room.release();
            if (demand != Long.MAX_VALUE) {
                demand--;
            }
            if (handler != null) {
                handler.handle(chunk);
            }
        }
        if (closed && pending.isEmpty() && !ended) {
            ended = true;
            if (endHandler != null) {
                endHandler.handle(null);
            }
        }
    }

    @Override
    public ReadStream<Buffer> exceptionHandler(Handler<Throwable> handler) {
        this.exceptionHandler = handler;
        return this;
    }

    @Override
    public ReadStream<Buffer> handler(Handler<Buffer> handler) {
        this.handler = handler;
        return this;
    }

    @Override
    public ReadStream<Buffer> pause() {
        demand = 0;
        return this;
    }

    @Override
    public ReadStream<Buffer> resume() {
        return fetch(Long.MAX_VALUE);
    }

    @Override
    public ReadStream<Buffer> fetch(long amount) {
        demand = amount == Long.MAX_VALUE || demand > Long.MAX_VALUE - amount ? Long.MAX_VALUE : demand + amount;
        context.runOnContext(v -> drain());
        return this;
    }

    @Override
    public ReadStream<Buffer> endHandler(Handler<Void> endHandler) {
        this.endHandler = endHandler;
        return this;
    }
}
