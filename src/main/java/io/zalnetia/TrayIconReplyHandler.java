/*
 * Netty inbound handler that routes decoded packets: push packets go to the listener, and replies
 * complete the PendingCommand stored under the same id. writeRequest registers a command before
 * writing it, so a reply that arrives before the write completes still finds its entry.
 */
package io.zalnetia;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import io.zalnetia.tray.common.TrayIconPacket;

@ChannelHandler.Sharable // mark as sharable
final class TrayIconReplyHandler extends ChannelInboundHandlerAdapter {

    private final TrayIconHandler listener;
    /**
     * A concurrent map, because the client thread adds entries while the event loop removes them
     * in channelRead.
     */
    private final ConcurrentMap<Long, PendingCommand> pendingReplies;

    TrayIconReplyHandler(TrayIconHandler listener_) {
        listener = Objects.requireNonNull(listener_);
        pendingReplies = new ConcurrentHashMap<>();
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object obj) {
        var packet = (TrayIconPacket) obj;

        if (packet.header().isPush()) {
            listener.handlePush(packet);
        } else {
            // remove makes each id complete at most once; a reply with an unknown or already used
            // id is dropped.
            var pending = pendingReplies.remove(packet.id());
            if (pending != null) {
                // Not worrying here about whether it was cancelled
                pending.getReplyFuture().complete(packet);
            }
        }
    }

    void writeRequest(Channel channel, PendingCommand pending) throws InterruptedException, SendException {
        if (!pending.isFireAndForget()) {
            // Fire-and-forget commands are never registered, so any reply to one is dropped in
            // channelRead.
            pendingReplies.put(pending.getCommand().id(), pending);
        }

        var future = channel.writeAndFlush(pending.getCommand()); // send request to server

        // Fail the reply future if the write fails
        future.addListener(entry -> {
            if (!entry.isSuccess()) {
                var cause = entry.cause();

                if (cause != null) {
                    // A write failure reaches the caller through this future, while sync below
                    // reports the same failure to the client thread.
                    pending.getReplyFuture().completeExceptionally(cause);
                } else {
                    pending.getReplyFuture().cancel(false);
                }
            }
        });

        try {
            // Blocks the client thread until the write ends. Interruption is rethrown as is, and
            // any other failure becomes a SendException, which stops the client.
            future.sync();
        } catch (InterruptedException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new SendException(ex);
        }
    }
}
