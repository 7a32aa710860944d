package io.zalnetia.tray.common;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A request from the tray icon to the agent. On the wire it is one frame: the length of what
 * follows (int), the id (long), the opcode (int) and the payload bytes. The agent answers with a
 * {@link TrayIconPacket} carrying the same id.
 */
public final class TrayIconRequest {
    private static final AtomicLong nextId = new AtomicLong(1);

    private final long id;
    private final TrayIconRequestOpcode opcode;
    private final ByteBuf payload;

    private TrayIconRequest(long id, TrayIconRequestOpcode opcode, ByteBuf payload) {
        this.id = id;
        this.opcode = Objects.requireNonNull(opcode);
        this.payload = Objects.requireNonNull(payload);
    }

    /**
     * Each request of this process gets its own id.
     */
    public static TrayIconRequest create(TrayIconRequestOpcode opcode, ByteBuf payload) {
        return new TrayIconRequest(nextId.getAndIncrement(), opcode, payload);
    }

    public long id() {
        return id;
    }

    public TrayIconRequestOpcode getOpcode() {
        return opcode;
    }

    public ByteBuf getPayload() {
        return payload.duplicate();
    }

    @Override
    public String toString() {
        return "TrayIconRequest(id=" + id + ", opcode=" + opcode + ")";
    }

    /**
     * Stateless, so one encoder may serve every channel.
     */
    public static ChannelHandler encoder() {
        return new Encoder();
    }

    /**
     * A decoder keeps partial frames, so each channel needs its own.
     */
    public static ChannelHandler decoder() {
        return new Decoder();
    }

    @ChannelHandler.Sharable
    private static final class Encoder extends MessageToByteEncoder<TrayIconRequest> {
        @Override
        protected void encode(ChannelHandlerContext context, TrayIconRequest request, ByteBuf out) {
            var payload = request.getPayload();
            out.writeInt(Long.BYTES + Integer.BYTES + payload.readableBytes());
            out.writeLong(request.id);
            out.writeInt(request.opcode.getCode());
            out.writeBytes(payload);
        }
    }

    private static final class Decoder extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext context, ByteBuf in, List<Object> out) {
            var frame = Frames.next(in, Long.BYTES + Integer.BYTES);
            if (frame == null) {
                return;
            }
            long id = frame.readLong();
            int code = frame.readInt();
            var opcode = TrayIconRequestOpcode.fromCode(code);
            if (opcode == null) {
                throw new IllegalStateException("Unknown tray icon request opcode " + code);
            }
            out.add(new TrayIconRequest(id, opcode, Unpooled.wrappedBuffer(Frames.rest(frame))));
        }
    }
}
