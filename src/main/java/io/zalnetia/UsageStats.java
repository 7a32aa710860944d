package io.zalnetia;

import com.google.common.collect.Range;

import io.zalnetia.objectStorage.client.ObjectStorageOperationType;
import io.zalnetia.objectStorage.client.OperationContext;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

/**
 * The operation context of a StorageAccessor. Besides what the context learns, it keeps each
 * volume's recent successful attempts (latency by transfer size, for getStatistics) and tells the
 * user when a custom node of a volume starts failing and when it answers again.
 */
public class UsageStats extends OperationContext {

    /** Samples kept per volume; the oldest go first. */
    static final int MAX_SAMPLES = 10_000;

    private record Sample(long atMillis, ObjectStorageOperationType type, long bytes, long millis) {
    }

    private final Map<String, Deque<Sample>> samples = new ConcurrentHashMap<>();
    private final Set<String> failingNodes = ConcurrentHashMap.newKeySet();
    private volatile NotificationSender notificationSender;
    private volatile AnalyticsService analyticsService;
    private volatile AnalyticsFacade analyticsFacade;

    /**
     * The worker count is not needed by the statistics; it is taken for the accessor's call.
     */
    public UsageStats(int workers) {
    }

    public void setNotificationSender(NotificationSender notificationSender) {
        this.notificationSender = notificationSender;
    }

    public void setAnalytics(AnalyticsService analyticsService, AnalyticsFacade analyticsFacade) {
        this.analyticsService = analyticsService;
        this.analyticsFacade = analyticsFacade;
    }

    @Override
    public void recordAttempt(Duration duration, boolean succeeded, int index, boolean customNode, String accountName,
                              ObjectStorageOperationType type, Attempt attempt) {
        super.recordAttempt(duration, succeeded, index, customNode, accountName, type, attempt);
        if (succeeded) {
            var deque = samples.computeIfAbsent(String.valueOf(accountName), k -> new ArrayDeque<>());
            synchronized (deque) {
                deque.addLast(new Sample(System.currentTimeMillis(), type, attempt.phase().getBytes(), duration.toMillis()));
                while (deque.size() > MAX_SAMPLES) {
                    deque.removeFirst();
                }
            }
        }
        if (customNode) {
            notifyNodeState(accountName, index, succeeded);
        }
    }

    /**
     * One notification per change: the first failure of a node, and its first success after that.
     */
    private void notifyNodeState(String volumeId, int index, boolean succeeded) {
        var sender = this.notificationSender;
        var key = volumeId + "#" + index;
        if (succeeded) {
            if (failingNodes.remove(key) && sender != null) {
                sender.sendCustomNodeRestored(volumeId, index);
            }
        } else if (failingNodes.add(key) && sender != null) {
            sender.sendCustomNodeFailure(volumeId, index);
        }
    }

    public void reset(String publicKey) {
        samples.remove(publicKey);
        failingNodes.removeIf(key -> key.startsWith(publicKey + "#"));
    }

    /**
     * Latencies in milliseconds of the volume's successful operations of the type within the last
     * minutes, one entry per size range of StorageAccessor.FRAGMENT_RANGES that holds a sample.
     */
    public Map<Range<Long>, DescriptiveStatistics> getStatistics(String publicKey, int minutes, ObjectStorageOperationType operationType) {
        Map<Range<Long>, DescriptiveStatistics> result = new LinkedHashMap<>();
        var deque = samples.get(publicKey);
        if (deque == null) {
            return result;
        }
        long since = System.currentTimeMillis() - Duration.ofMinutes(minutes).toMillis();
        synchronized (deque) {
            for (var sample : deque) {
                if (sample.atMillis() < since || sample.type() != operationType) {
                    continue;
                }
                var range = StorageAccessor.FRAGMENT_RANGES.rangeContaining(sample.bytes());
                if (range != null) {
                    result.computeIfAbsent(range, r -> new DescriptiveStatistics()).addValue(sample.millis());
                }
            }
        }
        return result;
    }
}
