package io.zalnetia;

import java.util.Objects;

/**
 * Background thread that moves work from the scheduler's pending queue to its storage client.
 */
class DownloadWorker extends Thread {

    /** The scheduler that owns us. */
    private final DownloadScheduler manager;
    /** Storage client used to issue the async download requests. */
    private final StorageAccessor client;

    DownloadWorker(DownloadScheduler manager, StorageAccessor client) {
        this.manager = Objects.requireNonNull(manager);
        this.client = Objects.requireNonNull(client);
    }

    @Override
    public void run() {
        // Named inside run, so the name uses this thread's own id.
        this.setName("DownloadFrag-" + this.threadId());
        try {
            while (!Thread.currentThread().isInterrupted()) {
                FragmentKey request = this.manager.takeNextRequest();
                if (request == null) {
                    // After shutdown the loop ends through the interrupt flag, which shutdown sets
                    // before closing.
                    continue; // Shutdown requested.
                }
                // The result is handed back to the scheduler when the download completes.
                request.upload(this.client, result -> this.manager.completeDownload(request, result));

            }
        } catch (InterruptedException exception) {
            // Terminate thread.
        }
    }

}
