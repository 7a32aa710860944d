/*
 * Declares a closeable source of bytes with single-byte and ranged reads, where the whole-array
 * read delegates to the ranged one and every method throws SourceFileSyncException.
 */
package io.zalnetia.core.fileSyncTool.source;

import io.zalnetia.core.fileSyncTool.exceptions.SourceFileSyncException;

public interface ReadableSource extends AutoCloseable {

    default int read(byte[] buffer) throws SourceFileSyncException {
        return this.read(buffer, 0, buffer.length);
    }

    int read(byte[] buffer, int offset, int length) throws SourceFileSyncException;

    int read() throws SourceFileSyncException;

    @Override
    void close() throws SourceFileSyncException;

}
