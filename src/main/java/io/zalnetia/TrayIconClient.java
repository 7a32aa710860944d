/*
 * Runs a background thread that connects over TLS to the tray icon server on the loopback address
 * and forwards queued requests to it one at a time. Any thread may call send or sendWithoutReply.
 * enqueue adds a PendingCommand only while connected and otherwise returns an already cancelled
 * future. run retries the connection, marks the client connected, starts the listener, then takes
 * from the queue until it is interrupted or a write fails. On exit, markDisconnected clears the
 * flag and cancels every queued future under the same lock that enqueue uses.
 */
package io.zalnetia;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.PortConfig;
import io.zalnetia.tray.common.SslContexts;
import io.zalnetia.tray.common.TrayIconPacket;
import io.zalnetia.tray.common.TrayIconRequest;

/**
 * Tray icon client thread.
 * Uses a queue to collect requests, then sends them to the local tray icon server.
 */
final class TrayIconClient extends Thread {

    private static final InetAddress loopbackAddress = InetAddress.getLoopbackAddress();
    private static final int connectTimeoutMillis = 500; // connect timeout, also the delay between attempts
    /**
     * Each failed attempt costs up to 500 ms to connect plus a 500 ms sleep, so giving up after 16
     * attempts takes roughly 8 to 16 seconds.
     */
    private static final int maxConnectAttempts = 16;

    private final int port;
    private final TrayIconHandler listener;
    private final TrayIconReplyHandler replyHandler;
    private final SslContext sslContext;
    private final BlockingQueue<PendingCommand> pendingQueue;
    /**
     * Guards connected together with adding to and draining pendingQueue, so a command cannot be
     * queued after the disconnect drain.
     */
    private final Object lock;
    private boolean connected;

    TrayIconClient(TrayIconHandler listener) {
        this(listener, PortConfig.getTrayIconServerPort());
    }

    TrayIconClient(TrayIconHandler listener, int port) {
        this.port = port;
        this.listener = Objects.requireNonNull(listener);
        replyHandler = new TrayIconReplyHandler(listener);
        sslContext = SslContexts.clientContext();
        pendingQueue = new LinkedBlockingQueue<>();
        lock = new Object();
        connected = false;
        setName("TrayIconClient"); // Give this thread a name for debugging purposes
    }

    CompletableFuture<TrayIconPacket> send(TrayIconRequest request) {
        return enqueue(request, false);
    }

    void sendWithoutReply(TrayIconRequest request) {
        enqueue(request, true);
    }

    boolean isConnected() {
        synchronized (lock) {
            return connected;
        }
    }

    /**
     * Holding lock makes the connected check and the add atomic against markDisconnected;
     * otherwise a command added just after the drain would never be sent or cancelled.
     */
    private CompletableFuture<TrayIconPacket> enqueue(TrayIconRequest request, boolean fireAndForget) {
        synchronized (lock) {
            var pending = new PendingCommand(request, fireAndForget);

            if (connected) {
                pendingQueue.add(pending);
            } else {
                // The caller gets a future that is already cancelled, so get or join throws
                // CancellationException instead of blocking.
                pending.getReplyFuture().cancel(false);
            }

            return pending.getReplyFuture();
        }
    }

    @Override
    public void run() {
        var group = new NioEventLoopGroup();
        // Each channel gets TLS first, then the request encoder, the reply decoder and the shared
        // reply handler, so inbound bytes are decrypted, decoded, then routed.
        var bootstrap = new Bootstrap()
            .group(group)
            .channel(NioSocketChannel.class)
            .handler(new ChannelInitializer() { // Set up the pipeline of each new channel
                public void initPipeline(SocketChannel channel) {
                    var pipeline = channel.pipeline();
                    pipeline.addLast("SSL-context", sslContext.newHandler(channel.alloc(), loopbackAddress.getHostAddress(), port));
                    pipeline.addLast("request-encoder", TrayIconRequest.encoder());
                    pipeline.addLast("reply-decoder", TrayIconPacket.decoder());
                    pipeline.addLast("reply-handler", replyHandler);
                }
                @Override
                public void initChannel(Channel channel) throws Exception {
                    initPipeline((SocketChannel)channel);
                }
            })
            .option(ChannelOption.SO_KEEPALIVE, true) // Tells OS to handle transmission keep-alive requests
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeoutMillis)
            .remoteAddress(loopbackAddress, port); // Connect to the server on localhost

        try {
            // Attempting to connect to server. Backoff of half a second for connection attempts
            Loggers.trayLogger.info("Connecting to server...");
            // After all attempts fail this throws a SendException without a cause, which the catch
            // below handles without logging an error.
            var channel = connectWithRetry(bootstrap);

            markConnected();

            // Runs only once connected is true, so any command the listener sends while starting
            // is accepted.
            listener.start(); // notify the listener that we're connected

            // take blocks until a request arrives; stopClient's interrupt makes it throw
            // InterruptedException, which ends run quietly.
            while (!Thread.currentThread().isInterrupted()) {
                var pending = pendingQueue.take(); // get request
                // writeRequest waits for each write to finish, so requests go out strictly in
                // queue order.
                replyHandler.writeRequest(channel, pending); // send request
            }
        } catch (SendException ex) {
            // Only a failed write carries a cause; a connect give-up does not, so only write
            // failures are logged.
            if (ex.getCause() != null) {
                Loggers.trayLogger.error("Error while sending command", ex.getCause());
            }
            // The listener is stopped on send or connect failure, but not on interruption.
            listener.stop();
        } catch (InterruptedException ignored) {
        } finally {
            // Runs however run ends, so queued futures are always cancelled and the event loop
            // threads released.
            markDisconnected();
            group.shutdownGracefully();
        }
    }

    private static Channel connectWithRetry(Bootstrap bootstrap) throws InterruptedException, SendException {
        for (int i = 0; i < maxConnectAttempts; i++) {
            var future = bootstrap.connect();
            // await returns once the attempt finishes without throwing on failure, so success is
            // checked separately.
            future.await(); // wait for future completion
            if (future.isSuccess()) {
                return future.channel();
            } else if (future.isDone()) { // execution failure
                Loggers.trayLogger.warn("Connection to server failed, sleeping...", future.exceptionNow());
                TimeUnit.MILLISECONDS.sleep(connectTimeoutMillis);
            }
        }

        throw new SendException();
    }

    private void markConnected() {
        synchronized (lock) {
            connected = true;
        }
    }

    private void markDisconnected() {
        synchronized (lock) {
            // Cleared before draining, under lock, so enqueue cannot add anything once the drain
            // has run.
            connected = false;

            var list = new ArrayList<PendingCommand>();
            pendingQueue.drainTo(list);

            for (var pending : list) {
                // Completes each waiting caller's future with CancellationException; for a
                // CompletableFuture the false argument has no effect.
                pending.getReplyFuture().cancel(false);
            }
        }
    }

    void stopClient() {
        // Wakes the thread from take, await or sleep; run's finally block then disconnects and
        // shuts down the event loop group.
        interrupt(); // set interrupted flag to close event loop
    }
}
