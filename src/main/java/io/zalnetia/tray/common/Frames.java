package io.zalnetia.tray.common;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.CorruptedFrameException;

/**
 * Length-prefixed frames shared by requests and packets.
 */
final class Frames {
    /**
     * Larger frames are refused rather than buffered.
     */
    static final int MAX_FRAME_BYTES = 1024 * 1024;

    private Frames() {
    }

    /**
     * Returns the next whole frame, or null (reading nothing) while it has not fully arrived.
     */
    static ByteBuf next(ByteBuf in, int minLength) {
        if (in.readableBytes() < Integer.BYTES) {
            return null;
        }
        int length = in.getInt(in.readerIndex());
        if (length < minLength || length > MAX_FRAME_BYTES) {
            throw new CorruptedFrameException("Bad tray icon frame length " + length);
        }
        if (in.readableBytes() < Integer.BYTES + length) {
            return null;
        }
        in.skipBytes(Integer.BYTES);
        return in.readSlice(length);
    }

    static byte[] rest(ByteBuf frame) {
        byte[] bytes = new byte[frame.readableBytes()];
        frame.readBytes(bytes);
        return bytes;
    }
}
