/*
 * Answers tray clients request by request and keeps every active connection, so that one packet
 * can be pushed to all of them. Channels enter a concurrent map keyed by channel id on activation
 * and leave it on deactivation, so broadcast and channelCount can run from other threads.
 */
package io.zalnetia;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.zalnetia.tray.common.TrayIconPacket;
import io.zalnetia.tray.common.TrayIconRequest;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Sharable because one instance is added to the pipeline of each accepted connection.
 */
@ChannelHandler.Sharable
final class ReplyBroadcaster extends ChannelInboundHandlerAdapter {
    private final RequestProcessor requestProcessor;
    private final ConcurrentMap<ChannelId, Channel> channels;

    ReplyBroadcaster(RequestProcessor requestProcessor) {
        this.requestProcessor = Objects.requireNonNull(requestProcessor);
        this.channels = new ConcurrentHashMap<>();
    }

    @Override
    public void channelActive(ChannelHandlerContext context) {
        Channel channel = context.channel();
        channels.put(channel.id(), channel);
        context.fireChannelActive();
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        Channel channel = context.channel();
        channels.remove(channel.id());
        context.fireChannelInactive();
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object msg) {
        // The cast relies on the request decoder earlier in the pipeline having already built a
        // request; a null reply writes nothing back.
        var request = (TrayIconRequest) msg;
        var reply = requestProcessor.process(request);
        if (reply != null) {
            context.writeAndFlush(reply);
        }
    }

    void broadcast(TrayIconPacket reply) {
        for (Channel channel : channels.values()) {
            channel.writeAndFlush(reply);
        }
    }

    int channelCount() {
        return channels.size();
    }
}
