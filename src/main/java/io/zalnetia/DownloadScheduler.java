package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.objectStorage.client.Result;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

/**
 * Coordinates concurrent download ops by limiting how many fragments are fetched simultaneously based on buffered
 * memory and observed fragment sizes.
 */
public class DownloadScheduler {

    /** Memory limit for buffered download data (80MB). */
    private static final long MEMORY_THRESHOLD = 80 * 1024 * 1024L;

    /** Moving average window: available cores(+1). */
    private static final int STATS_WINDOW = Runtime.getRuntime().availableProcessors() + 1;

    /**
     * Concurrency limit used until enough download sizes have been observed.
     */
    private static final int MIN_CONCURRENCY = Math.max(1, 4);

    /** Fragment results for folders, keyed by folder name. */
    private final Map<String, FragmentResultCache> queues;

    /**
     * Pending prefetch requests (FIFO). Checked against {@link FragmentResultCache#isCurrentEpoch} on take to skip
     * stale entries.
     */
    private final Queue<FragmentKey> pendingRequests;

    /** Lock guarding all mutable state. */
    private final Lock lock;

    /** Signaled when a new request is added. */
    private final Condition hasRequests;

    /** Signaled when fragment data is received and committed. */
    private final Condition hasData;

    /** Signaled when limits are recomputed or the scheduler shuts down. */
    private final Condition hasCapacity;

    /** Recent download sizes for computing dynamic concurrency. */
    private final DescriptiveStatistics downloadSizes;

    /** Number of actively in-flight fragment downloads. */
    private int activeDownloads;

    /** Current concurrency limit. */
    private int concurrencyLimit;

    /** Whether total buffered data exceeds {@link #MEMORY_THRESHOLD}. */
    private boolean overMemoryThreshold;

    /** Whether this manager has been shut down. */
    private boolean closed;

    /**
     * The storage client used for synchronous downloads.
     */
    private final StorageAccessor storageClient;

    /** Background thread that drains {@link #pendingRequests}. */
    private final DownloadWorker downloader;

    public DownloadScheduler(StorageAccessor storageClient) {
        this.queues = new HashMap<>();
        this.pendingRequests = new ArrayDeque<>();
        this.lock = new ReentrantLock();
        this.hasRequests = this.lock.newCondition();
        this.hasData = this.lock.newCondition();
        this.hasCapacity = this.lock.newCondition();
        this.downloadSizes = new DescriptiveStatistics(STATS_WINDOW);
        // Fixed at 4 until updateLimits has a full window of sizes.
        this.concurrencyLimit = MIN_CONCURRENCY;

        this.storageClient = Objects.requireNonNull(storageClient);
        // The worker starts here and waits on hasRequests until the first request arrives.
        this.downloader = new DownloadWorker(this, storageClient);
        this.downloader.start();
    }

    /**
     * Enqueue an async download request for a registered folder. Ignored if the folder is not registered or the
     * scheduler is shut down.
     */
    public void requestDownload(String namespaceId, String fragmentId, long offset, long length) {
        this.lock.lock();
        try {
            if (this.closed) {
                return;
            }
            FragmentResultCache namespace = this.queues.get(namespaceId);
            // For an unregistered folder the request is dropped.
            if (namespace == null) {
                return;
            }
            FragmentKey request = namespace.createKey(fragmentId, offset, length);
            Loggers.systemLogger.debug("Requesting download for fragment {} - {}", request.getNamespace(), request.getId());
            this.pendingRequests.add(request);
            // signal, not signalAll: only the worker waits on hasRequests.
            this.hasRequests.signal();
        } finally {
            this.lock.unlock();
        }
    }

    public Result fetchFragment(String namespaceId, String fragmentId, long offset, long length) {
        String key = FragmentKey.buildId(fragmentId, offset, length);
        boolean downloadSync = false;

        this.lock.lock();
        try {
            // The loop re-checks closed and registration after every wake-up, because removeFolder
            // and shutdown wake waiters with the folder gone.
            while (true) {
                if (this.closed) {
                    break;
                }

                FragmentResultCache namespace = this.queues.get(namespaceId);
                // Closed or unregistered falls through to an ERROR result, not to a synchronous
                // download.
                if (namespace == null) {
                    break;
                }

                if (!namespace.contains(key)) {
                    // Not queued: perform a synchronous download once the lock is released.
                    downloadSync = true;
                    break;
                }

                // Queued: wait for the result.
                Result result = namespace.remove(key);
                if (result != null) {
                    // Taking a result frees buffered bytes. That may clear overMemoryThreshold and
                    // unblock the worker.
                    this.updateLimits();

                    Loggers.systemLogger.debug("Returning fragment data {} - {}", namespaceId, key);
                    return result;
                } else {
                    // Result not yet available. Keep waiting!
                    Loggers.systemLogger.debug("Waiting for fragment data {} - {}", namespaceId, key);
                    // Woken by completeDownload, addFolder, removeFolder and shutdown, which all
                    // signal hasData.
                    this.hasData.awaitUninterruptibly();
                }
            }
        } finally {
            this.lock.unlock();
        }

        if (downloadSync) {
            Loggers.systemLogger.warn("Downloading fragment synchronously: {} - {}", namespaceId, key);
            // Runs after the lock is released, so other callers and the worker are not blocked
            // during the download.
            return this.storageClient.downloadFragmentSync(true, namespaceId, fragmentId, offset, length);
        }

        // Reached when the scheduler is closed or the folder is not registered.
        return new Result(Result.Type.ERROR);
    }

    /** Register a folder for prefetching and wake any waiting downloads. */
    public void addFolder(String name) {
        Objects.requireNonNull(name);
        this.lock.lock();
        try {
            if (this.closed) {
                return;
            }
            // An already registered folder keeps its cached results; its pending requests are
            // dropped either way.
            this.queues.putIfAbsent(name, new FragmentResultCache(name));
            this.hasData.signalAll();
            this.removePendingRequests(name);
            this.updateLimits();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Clear the cached entries of a folder and drop its pending requests; the folder stays registered.
     */
    public void cancelFolder(String name) {
        Objects.requireNonNull(name);
        this.lock.lock();
        try {
            if (this.closed) {
                return;
            }
            FragmentResultCache namespace = this.queues.get(name);
            // The folder stays in queues, so later requests for it are still accepted.
            if (namespace != null) {
                namespace.clear();
            }
            this.hasData.signalAll();
            this.removePendingRequests(name);
            this.updateLimits();
        } finally {
            this.lock.unlock();
        }
    }

    /** Remove a folder and its pending requests. Wakes waiting threads. */
    public void removeFolder(String namespaceId) {
        Objects.requireNonNull(namespaceId);
        this.lock.lock();
        try {
            if (this.closed) {
                return;
            }
            // Threads waiting in fetchFragment for this folder see it gone and return an ERROR
            // result.
            this.queues.remove(namespaceId);
            this.hasData.signalAll();
            this.removePendingRequests(namespaceId);
            this.updateLimits();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Interrupt the downloader thread, shut down the manager and wake all waiting threads.
     */
    public void shutdown() {
        // Interrupt first: the worker may be waiting on hasRequests, which shutdown never signals,
        // and can only leave that wait through the interrupt.
        this.downloader.interrupt();

        this.lock.lock();
        try {
            // A second call only repeats the interrupt.
            if (this.closed) {
                return;
            }

            this.queues.clear();
            this.hasData.signalAll();
            this.pendingRequests.clear();
            // A completeDownload arriving later returns early once closed, so it cannot push this
            // below zero.
            this.activeDownloads = 0;
            this.hasCapacity.signalAll();
            this.closed = true;

        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Block until a request is available and capacity allows. Called by the downloader thread. Increments
     * {@link #activeDownloads} to account for the request being performed now. Requests whose folder is gone or whose
     * epoch is stale are dropped without consuming capacity. Returns null once shut down.
     */
    FragmentKey takeNextRequest() throws InterruptedException {
        // Interruptible, so shutdown's interrupt stops the worker even while it waits for the
        // lock.
        this.lock.lockInterruptibly(); // Interruptible.
        try {
            while (true) {
                if (this.closed) {
                    return null;
                }

                // 1. Wait for request.
                while (this.pendingRequests.isEmpty()) {
                    Loggers.systemLogger.debug("Waiting for fragments to download asynchronously...");
                    // closed is not re-checked here; leaving this wait on shutdown depends on the
                    // interrupt.
                    this.hasRequests.await();
                }
                FragmentKey request = this.pendingRequests.remove();

                // Discard requests for removed folders or with a stale epoch.
                FragmentResultCache namespace = this.queues.get(request.getNamespace());
                // Checked before the capacity wait, so dropped requests never take a download
                // slot.
                if (namespace == null || !namespace.isCurrentEpoch(request)) {
                    continue;
                }

                // Over the memory threshold no new download starts, whatever the concurrency
                // limit.
                while (this.overMemoryThreshold || this.activeDownloads >= this.concurrencyLimit) {
                    Loggers.systemLogger.warn(
                            "Reached fragment download concurrency limit! memory_threshold={} downloads/max={}/{}",
                            this.overMemoryThreshold,
                            this.activeDownloads,
                            this.concurrencyLimit);
                    this.hasCapacity.await();
                }

                // We have a request and capacity.
                this.activeDownloads += 1;
                // The count was raised above and is paired with the decrement in completeDownload.
                // Every returned request must be completed, or its slot stays taken.
                return request;
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Stores a completed downloaded fragment and updates concurrency limits. Called by the downloader thread.
     */

    void completeDownload(FragmentKey request, Result result) {
        this.lock.lock();
        try {
            if (this.closed) {
                return;
            }
            FragmentResultCache namespace = this.queues.get(request.getNamespace());
            // A folder removed in the meantime gets no result, but the slot is still released
            // below.
            if (namespace != null) {
                namespace.put(request, result);

                if (result.isOk()) {
                    // Only successful results feed the size window used by updateLimits.
                    this.downloadSizes.addValue(result.getData().length);
                }

                Loggers.systemLogger.debug("Committing downloaded fragment {}", request.toString());

                this.hasData.signalAll();
            }

            // Mark the download as complete and recompute the limits.
            this.activeDownloads -= 1;
            this.updateLimits();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Drop all pending requests for the given folder name.
     */
    private void removePendingRequests(String namespaceId) {
        this.pendingRequests.removeIf(r -> r.getNamespace().equals(namespaceId));
    }

    private void updateLimits() {
        // The threshold is 80 * 1024 * 1024 = 83,886,080 bytes, summed across all folders.
        long totalSize = this.queues.values().stream().mapToLong(FragmentResultCache::totalBytes).sum();
        this.overMemoryThreshold = totalSize >= MEMORY_THRESHOLD;

        // A windowed DescriptiveStatistics caps getN at the window (cores + 1), so the fixed limit
        // holds until the window is full. With fewer than three cores the window stays below 4 and
        // the limit stays 4.
        if (this.downloadSizes.getN() < MIN_CONCURRENCY || this.downloadSizes.getN() < this.downloadSizes.getWindowSize()) {
            this.concurrencyLimit = MIN_CONCURRENCY;
        } else {
            // Use 100MiB as the working-set for concurrent downloads.
            int workingSet = 100 * 1024 * 1024;
            // Example: a mean of 4 MiB gives 100 / 4 = 25 downloads. A mean above 100 MiB gives 0,
            // which is raised to 1.
            this.concurrencyLimit = Math.max(1, (int) (workingSet / this.downloadSizes.getMean()));
        }
        // signal suffices: only the worker waits on hasCapacity.
        this.hasCapacity.signal();
    }

}
