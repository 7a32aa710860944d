package io.zalnetia.core.fileSyncTool.performance;

/**
 * One sample of a source's own limit, such as the SMB credits of a share: the amount available
 * (value), the amount granted (count, 0 when nothing was sampled) and whether a request had to
 * wait for it (flagged above 0).
 */
public record SampleSnapshot(long value, long count, long flagged) {
}
