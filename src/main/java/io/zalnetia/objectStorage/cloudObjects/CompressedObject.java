/*
 * Holds data compressed with a chosen protocol, alongside the protocol in byte form and the
 * uncompressed length, and writes all three through Externalizable. The constructor compresses at
 * once; decompress rebuilds the protocol from its bytes and hands it the stored data and length.
 * The getters throw IllegalStateException rather than return null, so an object read from a stream
 * with any field marked absent fails on first use.
 */
package io.zalnetia.objectStorage.cloudObjects;

import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.compress.CompressionProtocol;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CompressedObject implements Externalizable {

    private byte[] compressionProtocolBytes;
    private byte[] compressedData;
    private Integer originalSize;

    /**
     * Leaves every field null; readExternal must fill them before any getter is used.
     */
    public CompressedObject() {
        // Only for Externalizable
    }

    public CompressedObject(byte[] data, CompressionProtocol protocol) {
        compressionProtocolBytes = protocol.getCompressionProtocolAsBytes();
        compressedData = CompressionProtocol.compress(protocol, data);
        // Kept so decompress can pass the expected uncompressed length back to the protocol.
        originalSize = data.length;
    }

    public byte[] decompress() {
        return CompressionProtocol.decompress(getCompressionProtocol(), getCompressedData(), getOriginalSize());
    }

    public CompressionProtocol getCompressionProtocol() {
        if (compressionProtocolBytes == null) {
            throw new IllegalStateException("Compression protocol is not available in CompressedObject");
        }
        // A null from fromBytes means the stored bytes match no known protocol.
        var protocol = CompressionProtocol.fromBytes(compressionProtocolBytes);
        if (protocol == null) {
            throw new IllegalStateException("Compression protocol is unknown in CompressedObject");
        }
        return protocol;
    }

    public byte[] getCompressedData() {
        if (compressedData == null) {
            throw new IllegalStateException("Compressed data is not available in CompressedObject");
        }
        return compressedData;
    }

    public int getOriginalSize() {
        if (originalSize == null) {
            throw new IllegalStateException("Original data size is not available in CompressedObject");
        }
        return originalSize;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Order must match readExternal: protocol bytes, compressed data, original size.
        writeByteArray(out, compressionProtocolBytes);
        writeByteArray(out, compressedData);
        writeInteger(out, originalSize);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        compressionProtocolBytes = readByteArray(in);
        compressedData = readByteArray(in);
        originalSize = readInteger(in);
    }

    /**
     * Writes a length prefix then the bytes, with -1 marking null; an empty array writes 0 and
     * reads back as empty, not null.
     */
    private static void writeByteArray(ObjectOutput out, byte[] array) throws IOException {
        if (array != null) {
            out.writeInt(array.length);
            CommonUtils.writeBytes(out, array);
        } else {
            out.writeInt(-1);
        }
    }

    private static byte[] readByteArray(ObjectInput in) throws IOException {
        byte[] array = null;
        int length = in.readInt();
        if (length >= 0) {
            array = new byte[length];
            CommonUtils.readFully(in, array);
        }
        return array;
    }

    /**
     * Writes -1 for null; readInteger turns any negative value back into null.
     */
    private static void writeInteger(ObjectOutput out, Integer integer) throws IOException {
        if (integer != null) {
            out.writeInt(integer);
        } else {
            out.writeInt(-1);
        }
    }

    private static Integer readInteger(ObjectInput in) throws IOException {
        Integer integer = null;
        int i = in.readInt();
        if (i >= 0) {
            integer = i;
        }
        return integer;
    }
}
