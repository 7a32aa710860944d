package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The quota rules that downloads, rehydration and last-cloud uploads check before they start. */
class DownloadQuotaTest {

    @Test
    void downloadsMayUseTheExtraQuotaAndLastCloudUploadsStopAtTheirQuota() {
        var stats = VolumeAnalytics.builder().setDownloadQuota(100).setDownloads(60).setExtraDownloadQuota(50)
                .setLastCloudQuota(1000).setLastCloudUsedSize(900).build();
        assertFalse(stats.isQuotaExceeded());
        assertFalse(stats.wouldExceedDownloadQuota(90));
        assertTrue(stats.wouldExceedDownloadQuota(91));
        assertFalse(stats.addBytes(100));
        assertTrue(stats.addBytes(101));

        var used = VolumeAnalytics.builder().setDownloadQuota(100).setDownloads(100).setExtraDownloadQuota(50).setExtraDownloads(50).build();
        assertTrue(used.isQuotaExceeded());
    }
}
