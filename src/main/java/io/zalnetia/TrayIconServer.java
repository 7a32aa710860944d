/*
 * Runs a TLS socket server for tray icon clients on its own thread, bound to the loopback address.
 * Each accepted connection gets a pipeline that decrypts and decodes requests and passes them to
 * one shared ReplyBroadcaster, whose replies are encoded and encrypted on the way out. The thread
 * blocks until the server channel closes; broadcast and channelCount forward to the shared
 * handler, and shutdown stops both event loop groups and interrupts the thread.
 */
package io.zalnetia;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.PortConfig;
import io.zalnetia.tray.common.SslContexts;
import io.zalnetia.tray.common.TrayIconPacket;
import io.zalnetia.tray.common.TrayIconRequest;

import java.net.InetAddress;

/**
 * A {@link Thread} that receives {@link TrayIconRequest}s and sends corresponding
 * {@link TrayIconPacket}s.
 */
final class TrayIconServer extends Thread {
    /**
     * Binding to loopback makes the port reachable only from the same machine.
     */
    private static final InetAddress loopbackAddress = InetAddress.getLoopbackAddress();
    private final int port;

    private final ReplyBroadcaster channelHandler;
    private final SslContext sslContext;
    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;

    TrayIconServer(RequestProcessor requestProcessor) {
        this(requestProcessor, PortConfig.getTrayIconServerPort());
    }

    TrayIconServer(RequestProcessor requestProcessor, int port) {
        this.port = port;
        channelHandler = new ReplyBroadcaster(requestProcessor);
        sslContext = SslContexts.serverContext();
        // The boss group accepts connections and the worker group serves the accepted channels.
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        setName("TrayIconServer");
    }

    @Override
    public void run() {
        var bootstrap = new ServerBootstrap()
            .group(bossGroup, workerGroup)
            .channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer() {
                protected void initPipeline(SocketChannel ch) {
                    ChannelPipeline pipeline = ch.pipeline();
                    // Order matters: incoming bytes pass TLS, then the request decoder, then the
                    // handler, while replies written by the handler travel back through the
                    // encoder and then TLS.
                    pipeline.addLast("SSL-context", sslContext.newHandler(ch.alloc()));
                    pipeline.addLast("reply-encoder", TrayIconPacket.encoder());
                    pipeline.addLast("request-decoder", TrayIconRequest.decoder());
                    pipeline.addLast("request-handler", channelHandler);
                }

                @Override
                protected void initChannel(Channel ch) throws Exception {
                    initPipeline((SocketChannel) ch);
                }
            })
            .childOption(ChannelOption.SO_KEEPALIVE, true)
            .validate();
        try {
            Loggers.systemLogger.info(
                    "Starting tray icon server in {}:{}", loopbackAddress, port);
            // Waits first for the bind and then until the server channel closes; an interrupt ends
            // the wait, and the thread finishes.
            bootstrap.bind(loopbackAddress, port).sync().channel().closeFuture().sync();
        } catch (InterruptedException ignored) {
        }
    }

    void broadcast(TrayIconPacket reply) {
        channelHandler.broadcast(reply);
    }

    int channelCount() {
        return channelHandler.channelCount();
    }

    void shutdown() {
        workerGroup.shutdownGracefully();
        bossGroup.shutdownGracefully();
        interrupt();
    }
}
