/*
 * Receives copy notifications: bytes copied, each copied file (which may throw IOException),
 * completion, cancellation and a supportsSymlinks call.
 */
package io.zalnetia.core.rocksdb.repository.fileSync.action;

import java.io.IOException;

public interface CopyCallback {
    void supportsSymlinks();
    void onBytesCopied(long bytes);
    void onComplete();
    void onCancel();
    void onFileCopied(String source, String target, String name) throws IOException;
}
