/*
 * Collects request body chunks in one reused array and passes them to the S3Adapter in pieces of
 * bufferSize bytes, each at its file offset. A piece uses the priority write path only when async
 * writes are enabled, no SequenceTracker was given and the flag is nonzero; otherwise it uses the
 * cached path. Callers must call flush after the last write.
 */
package io.zalnetia.core.dataPlane.s3;

import io.zalnetia.S3ObjectUtils;
import io.zalnetia.SequenceTracker;
import io.zalnetia.core.general.DataBuffer;
import io.zalnetia.core.general.FileSystemCore;

public class S3BufferedWriter {
    /**
     * Upper bound on a piece, and the piece size when the content length is unknown.
     */
    private static final int DEFAULT_BUFFER_SIZE = S3ObjectUtils.getBufferSize();

    private final int bufferSize;
    private byte[] buffer;
    private final ObjectStore service;
    private final String path;
    private volatile long totalSize;
    private int bufferFill = 0;
    private long offset;
    private final boolean deferWrites;
    private final SequenceTracker writeContext;

    private int flag = 0;

    public S3BufferedWriter(ObjectStore service, String path, long totalSize, SequenceTracker writeContext, long contentLength) {
        this.bufferSize = bufferSizeFor(contentLength);
        this.service = service;
        this.path = path;
        this.totalSize = totalSize;
        this.writeContext = writeContext;
        // With a tracker supplied, every piece takes the cached write path whatever the flag is.
        deferWrites = FileSystemCore.instance.isAsyncWriteEnabled() && writeContext == null;
    }

    /**
     * A non-positive length falls back to the default; a smaller body gets an exactly sized
     * buffer, for example 100 bytes when the default is larger.
     */
    private static int bufferSizeFor(long contentLength) {
        if (contentLength <= 0) {
            return DEFAULT_BUFFER_SIZE;
        }
        return (int) Math.min(contentLength, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Allocated on first use, so an empty body never allocates.
     */
    private byte[] allocateBuffer() {
        if (buffer == null) {
            buffer = new byte[bufferSize];
        }
        return buffer;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public SequenceTracker getWriteContext() {
        return this.writeContext;
    }

    public void write(byte[] bytes, long totalRead) throws RequestException {
        int inputPos = 0;

        // Buffered bytes come before this chunk, so totalRead must be where the chunk starts; with
        // 300 bytes buffered and a chunk at 1300, the next piece starts at 1000.
        offset = totalRead - bufferFill;
        if (bytes.length == 0) {
            // nothing to write
            return;
        }

        byte[] buf = allocateBuffer();
        while (inputPos < bytes.length) {
            int toCopy = Math.min(bytes.length - inputPos, bufferSize - bufferFill);
            System.arraycopy(bytes, inputPos, buf, bufferFill, toCopy);
            bufferFill += toCopy;
            inputPos += toCopy;
            // A full buffer is sent at offset, which then advances by bufferSize for the next
            // piece.
            if (bufferFill == bufferSize) {
                DataBuffer wrappedBuf = new DataBuffer(buf, bufferSize);
                if (deferWrites && flag != 0) {
                    service.getS3Adapter().writeDataWithPriority(path, wrappedBuf, offset,
                                                                   totalSize, flag);
                } else {
                    service.getS3Adapter().writeDataWithCache(path, wrappedBuf, offset, totalSize,
                                                                flag, writeContext);
                }
                offset += bufferSize;
                bufferFill = 0;
            }
        }
    }

    /**
     * Sends whatever remains, however short, and does nothing when the buffer is empty.
     */
    public void flush() throws RequestException {
        if (bufferFill > 0) {
            DataBuffer wrappedBuf = new DataBuffer(allocateBuffer(), bufferFill);
            if (deferWrites && flag != 0) {
                service.getS3Adapter().writeDataWithPriority(path, wrappedBuf, offset,
                                                               totalSize, flag);
            } else {
                service.getS3Adapter().writeDataWithCache(path, wrappedBuf, offset, totalSize,
                                                            flag, writeContext);
            }
            offset += bufferFill;
            bufferFill = 0;
        }
    }
}
