package io.zalnetia;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Services of the S3 data plane kept by the file system core: the multipart upload manager,
 * opened on first use, and the threads that stream object reads to clients.
 */
public class ServiceRegistry {
    private final ExecutorService readExecutor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "s3-read");
        thread.setDaemon(true);
        return thread;
    });
    private MultipartUploadManager uploadManager;

    public synchronized MultipartUploadManager getUploadManager() {
        if (uploadManager == null) {
            try {
                uploadManager = new MultipartUploadManager();
            } catch (DataPlaneInitException e) {
                throw new IllegalStateException("Could not open the multipart upload store", e);
            }
        }
        return uploadManager;
    }

    /** Closes the multipart upload store, if opened, so the next session's registry can open it. */
    public synchronized void close() {
        if (uploadManager != null) {
            uploadManager.cleanUp();
        }
    }

    /**
     * Runs a read task on a thread of its own, since it blocks while the client drains the data.
     */
    public void schedule(Runnable task) {
        readExecutor.execute(task);
    }
}
