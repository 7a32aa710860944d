/*
 * Gives one offset-based read and write API over three backing stores: a Java byte array, a
 * jnr-ffi native pointer or a ByteBuffer. The constructor fixes the kind, and each operation
 * switches on it. The stored length is only reported; read and write rely on the backing store to
 * reject out-of-range offsets.
 */
package io.zalnetia.core.general;

import java.nio.ByteBuffer;
import java.util.Arrays;

import jnr.ffi.Pointer;

public class DataBuffer {

    private enum BufferType {
        BYTE_ARRAY,
        POINTER,
        BYTE_BUFFER
    }

    /**
     * Fixes which one of bytes, pointer and byteBuffer is in use; the other two stay null.
     */
    private BufferType type;
    private byte[] bytes;
    private Pointer pointer;

    private ByteBuffer byteBuffer;

    private int length;

    public DataBuffer(byte[] bytes, int length) {
        this.type = BufferType.BYTE_ARRAY;
        this.bytes = bytes;
        this.length = length;
    }

    public DataBuffer(Pointer pointer, int length) {
        this.type = BufferType.POINTER;
        this.pointer = pointer;
        this.length = length;
    }

    public DataBuffer(ByteBuffer byteBuffer, int length) {
        this.type = BufferType.BYTE_BUFFER;
        this.byteBuffer = byteBuffer;
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public void read(int offset, byte[] b, int bOffset, int length) {
        switch (type) {
            case BYTE_ARRAY -> System.arraycopy(bytes, offset, b, bOffset, length);
            case POINTER -> pointer.get(offset, b, bOffset, length);
            case BYTE_BUFFER -> {
                // A ByteBuffer has one shared position, so moving it to offset and copying must
                // happen under one lock; the copy leaves the position at offset plus length.
                synchronized (this) {
                    if (byteBuffer.position() != offset) {
                        byteBuffer.position(offset);
                    }
                    byteBuffer.get(b, bOffset, length);
                }
            }
        }
    }

    public void write(int offset, byte[] b, int bOffset, int length) {
        switch (type) {
            case BYTE_ARRAY -> System.arraycopy(b, bOffset, bytes, offset, length);
            case POINTER -> pointer.put(offset, b, bOffset, length);
            case BYTE_BUFFER -> {
                synchronized (this) {
                    if (byteBuffer.position() != offset) {
                        byteBuffer.position(offset);
                    }

                    byteBuffer.put(b, bOffset, length);
                }
            }
        }
    }

    /**
     * Different kinds or lengths never match; byte-array buffers compare their arrays element by
     * element, and other kinds fall back to equals, which this class does not override.
     */
    public boolean contentEquals(DataBuffer buffer) {
        if (type != buffer.type) {
            return false;
        }

        if (getLength() != buffer.getLength()) {
            return false;
        }

        if (type == BufferType.BYTE_ARRAY) {
            return Arrays.equals(bytes, buffer.bytes);
        }

        return this.equals(buffer);
    }
}
