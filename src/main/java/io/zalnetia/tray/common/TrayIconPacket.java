package io.zalnetia.tray.common;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.List;
import java.util.Objects;

/**
 * What the agent sends to the tray icon: the reply to one {@link TrayIconRequest} (same id), or a
 * push that no request asked for (id 0). On the wire it is one frame: the length of what follows
 * (int), the id (long), the opcode (int) and the payload bytes.
 */
public final class TrayIconPacket {
    private final Header header;
    private final ByteBuf payload;

    private TrayIconPacket(Header header, ByteBuf payload) {
        this.header = Objects.requireNonNull(header);
        this.payload = Objects.requireNonNull(payload);
    }

    /**
     * The successful reply to a request.
     */
    public static TrayIconPacket reply(TrayIconRequest request, ByteBuf payload) {
        return new TrayIconPacket(new Header(request.id(), Opcode.REPLY), payload);
    }

    /**
     * The reply to a request that could not be served.
     */
    public static TrayIconPacket error(TrayIconRequest request, Opcode error) {
        if (!error.isError()) {
            throw new IllegalArgumentException(error + " is not an error");
        }
        return new TrayIconPacket(new Header(request.id(), error), Unpooled.EMPTY_BUFFER);
    }

    public static TrayIconPacket push(Opcode push, ByteBuf payload) {
        if (!push.isPush()) {
            throw new IllegalArgumentException(push + " is not a push");
        }
        return new TrayIconPacket(new Header(0, push), payload);
    }

    public Header header() {
        return header;
    }

    public long id() {
        return header.id();
    }

    public Opcode getOpcode() {
        return header.opcode();
    }

    public ByteBuf getPayload() {
        return payload.duplicate();
    }

    @Override
    public String toString() {
        return "TrayIconPacket(id=" + id() + ", opcode=" + getOpcode() + ")";
    }

    public record Header(long id, Opcode opcode) {
        public boolean isPush() {
            return opcode.isPush();
        }
    }

    public enum Opcode {
        REPLY(0),
        ERROR_BAD_REQUEST(1),
        ERROR_NOT_READY(2),
        ERROR_INTERNAL(3),
        PUSH_STATUS_UPDATE(100),
        PUSH_SECOND_INSTANCE_REQUEST(101),
        PUSH_PRIVATE_NODES_WARNING(102),
        PUSH_DISCONNECTED_CACHE_WARNING(103),
        PUSH_NEW_VERSION_FOUND(104),
        PUSH_CORE_ERROR(105),
        PUSH_OUTDATED_SERIALIZATION(106),
        PUSH_UPDATER_UPGRADE_ERROR(107),
        PUSH_RESTART(108);

        private final int code;

        Opcode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isError() {
            return code > 0 && code < 100;
        }

        public boolean isPush() {
            return code >= 100;
        }

        /**
         * Returns null for an unknown code.
         */
        public static Opcode fromCode(int code) {
            for (var opcode : values()) {
                if (opcode.code == code) {
                    return opcode;
                }
            }
            return null;
        }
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
    private static final class Encoder extends MessageToByteEncoder<TrayIconPacket> {
        @Override
        protected void encode(ChannelHandlerContext context, TrayIconPacket packet, ByteBuf out) {
            var payload = packet.getPayload();
            out.writeInt(Long.BYTES + Integer.BYTES + payload.readableBytes());
            out.writeLong(packet.id());
            out.writeInt(packet.getOpcode().getCode());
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
            var opcode = Opcode.fromCode(code);
            if (opcode == null) {
                throw new IllegalStateException("Unknown tray icon packet opcode " + code);
            }
            out.add(new TrayIconPacket(new Header(id, opcode), Unpooled.wrappedBuffer(Frames.rest(frame))));
        }
    }
}
