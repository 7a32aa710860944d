package io.zalnetia.tray.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.ssl.SslHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Framing, opcodes and the certificate trust of the tray icon link. */
class TrayProtocolTest {

    @Test
    void framesArriveWholeWhateverTheyAreSplitInto() {
        var request = TrayIconRequest.create(TrayIconRequestOpcode.GET_STATUS, payload("{\"a\":1}"));
        var wire = new EmbeddedChannel(TrayIconRequest.encoder());
        wire.writeOutbound(request);
        ByteBuf bytes = wire.readOutbound();

        var server = new EmbeddedChannel(TrayIconRequest.decoder());
        server.writeInbound(bytes.readRetainedSlice(6));
        assertNull(server.readInbound());
        server.writeInbound(bytes);
        TrayIconRequest read = server.readInbound();
        assertEquals(request.id(), read.id());
        assertEquals(TrayIconRequestOpcode.GET_STATUS, read.getOpcode());
        assertEquals(Map.of("a", 1), TrayIconSerializer.read(read.getPayload(), Map.class));

        var reply = TrayIconPacket.error(read, TrayIconPacket.Opcode.ERROR_NOT_READY);
        var back = new EmbeddedChannel(TrayIconPacket.encoder(), TrayIconPacket.decoder());
        back.writeOutbound(reply);
        back.writeInbound((ByteBuf) back.readOutbound());
        TrayIconPacket got = back.readInbound();
        assertEquals(request.id(), got.id());
        assertTrue(got.getOpcode().isError());
        assertFalse(got.header().isPush());
    }

    @Test
    void badFramesAndMisusedOpcodesAreRefused() {
        var decoder = new EmbeddedChannel(TrayIconPacket.decoder());
        assertThrows(DecoderException.class, () -> decoder.writeInbound(Unpooled.buffer().writeInt(12).writeLong(1).writeInt(55)));
        assertThrows(DecoderException.class, () -> new EmbeddedChannel(TrayIconRequest.decoder())
            .writeInbound(Unpooled.buffer().writeInt(Frames.MAX_FRAME_BYTES + 1)));
        var request = TrayIconRequest.create(TrayIconRequestOpcode.PING, Unpooled.EMPTY_BUFFER);
        assertThrows(IllegalArgumentException.class, () -> TrayIconPacket.error(request, TrayIconPacket.Opcode.REPLY));
        assertThrows(IllegalArgumentException.class, () -> TrayIconPacket.push(TrayIconPacket.Opcode.ERROR_INTERNAL, Unpooled.EMPTY_BUFFER));
    }

    @Test
    void theIconTrustsOnlyTheCertificateTheAgentStored(@TempDir Path agent, @TempDir Path other) throws Exception {
        var server = SslContexts.serverContext(agent);
        assertTrue(handshake(server, SslContexts.clientContext(agent)));
        // a key made once is kept: a second context still matches the stored certificate
        assertTrue(handshake(SslContexts.serverContext(agent), SslContexts.clientContext(agent)));
        SslContexts.serverContext(other);
        assertFalse(handshake(server, SslContexts.clientContext(other)));
    }

    private static boolean handshake(io.netty.handler.ssl.SslContext serverContext, io.netty.handler.ssl.SslContext clientContext) {
        var server = new EmbeddedChannel();
        var client = new EmbeddedChannel();
        SslHandler serverSsl = serverContext.newHandler(server.alloc());
        SslHandler clientSsl = clientContext.newHandler(client.alloc());
        server.pipeline().addLast(serverSsl);
        client.pipeline().addLast(clientSsl);
        try {
            for (int i = 0; i < 20 && !(clientSsl.handshakeFuture().isDone() && serverSsl.handshakeFuture().isDone()); i++) {
                Object out;
                while ((out = client.readOutbound()) != null) server.writeInbound(out);
                while ((out = server.readOutbound()) != null) client.writeInbound(out);
            }
        } catch (DecoderException ex) {
            return false;
        }
        return clientSsl.handshakeFuture().isSuccess() && serverSsl.handshakeFuture().isSuccess();
    }

    private static ByteBuf payload(String json) {
        return Unpooled.copiedBuffer(json, StandardCharsets.UTF_8);
    }
}
