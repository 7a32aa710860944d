/*
 * Adapts one RandomAccessFile to the CacheLocation operations, so length, positioned reads and
 * writes, and stream access all act on that file. The streams wrap the file's channel, whose
 * position is the file pointer, so a seek in readAt or writeAt also moves where an open stream
 * reads or writes next.
 */
package io.zalnetia.core.storageService.cache.location;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

/**
 * A RandomAccessFile cache file.
 */
public class RandomAccessCacheFile extends CacheLocation {
    private final RandomAccessFile file;

    public RandomAccessCacheFile(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public long getLength() throws IOException {
        return this.file.length();
    }

    @Override
    public void setLength(long len) throws IOException {
        this.file.setLength(len);
    }

    @Override
    public InputStream openInputStream() {
        return Channels.newInputStream(this.file.getChannel());
    }

    @Override
    public OutputStream openOutputStream() {
        return Channels.newOutputStream(this.file.getChannel());
    }

    @Override
    public void readAt(byte[] buf, long offset) throws IOException {
        this.file.seek(offset);
        this.file.read(buf, 0, buf.length);
    }

    @Override
    public void writeAt(byte[] buf, long offset, int len)
        throws IOException {
        this.file.seek(offset);
        this.file.write(buf, 0, buf.length);
        this.file.setLength(len);
    }

    @Override
    public void close() throws IOException {
        // Closing the file also closes its channel, which ends any stream opened from it.
        this.file.close();
    }
}
