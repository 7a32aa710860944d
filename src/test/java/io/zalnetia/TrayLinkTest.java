package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalnetia.tray.common.TrayIconPacket;
import io.zalnetia.tray.common.TrayIconRequest;
import io.zalnetia.tray.common.TrayIconRequestOpcode;
import io.zalnetia.tray.common.TrayIconSerializer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The tray icon's link to the agent (J03, J43): a TLS request and reply, then a pushed status. */
class TrayLinkTest {
    static {
        System.setProperty("zalnetia.junit_test", "true");
    }

    @Test
    void initIsAnsweredAndStatusPushesReachTheIcon() throws Exception {
        // a free port of its own, so an agent already running on this machine is not the one reached
        int port;
        try (var socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        var server = new TrayIconServer(request -> request.getOpcode() == TrayIconRequestOpcode.INIT
            ? TrayIconPacket.reply(request, json(new ConnectionInitReply(true, true, false, "http://localhost/")))
            : null, port);
        server.start();
        var connected = new CountDownLatch(1);
        var pushed = new CompletableFuture<TrayIconPacket>();
        var client = new TrayIconClient(new TrayIconHandler() {
            public void start() { connected.countDown(); }
            public void stop() { }
            public void handlePush(TrayIconPacket packet) { pushed.complete(packet); }
        }, port);
        client.start();
        try {
            assertTrue(connected.await(20, TimeUnit.SECONDS));
            TrayIconPacket reply = client.send(TrayIconRequest.create(TrayIconRequestOpcode.INIT, TrayIconSerializer.newBuffer()))
                .get(10, TimeUnit.SECONDS);
            var init = TrayIconSerializer.read(reply.getPayload(), ConnectionInitReply.class);
            assertTrue(init.isAllowed() && init.isServerReady());
            assertEquals("http://localhost/", init.getUrl());

            server.broadcast(TrayIconPacket.push(TrayIconPacket.Opcode.PUSH_STATUS_UPDATE,
                json(new TIStatusReply(true, true, false, true, false, false, null))));
            TrayIconPacket push = pushed.get(10, TimeUnit.SECONDS);
            assertTrue(push.header().isPush());
            assertTrue(TrayIconSerializer.read(push.getPayload(), TIStatusReply.class).isFileSystemMounted());
        } finally {
            client.stopClient();
            server.shutdown();
        }
    }

    private static io.netty.buffer.ByteBuf json(Object value) {
        var buf = TrayIconSerializer.newBuffer();
        TrayIconSerializer.write(buf, value);
        return buf;
    }
}
