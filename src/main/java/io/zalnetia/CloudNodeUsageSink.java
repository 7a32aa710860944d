package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.analytics.type.AnalyticsTypeForCloudNode;

/**
 * Receives the bytes moved to or from one cloud node.
 */
public interface CloudNodeUsageSink {
    void recordUsage(AnalyticsTypeForCloudNode cloudNodeType, String cloudNode, long bytes);
}
