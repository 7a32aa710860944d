package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalnetia.common.model.cache.FeCacheState;
import io.zalnetia.common.model.cache.RecoveryReport;
import io.zalnetia.common.model.location.SmbCacheLocation;
import io.zalnetia.core.rocksdb.repository.cache.BlockMetadata;
import io.zalnetia.core.storageService.cache.location.SmbCacheDiskLocation;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Rules of the caches API: the reported state, the recovery history and the hidden SMB password. */
class CacheApiRulesTest {

    @Test
    void aFrozenCacheIsRemovingBeforeItIsDisconnected() {
        assertEquals(FeCacheState.REMOVING, CacheMapper.toCacheState(true, true));
        assertEquals(FeCacheState.DISCONNECTED, CacheMapper.toCacheState(true, false));
        assertEquals(FeCacheState.ACTIVE, CacheMapper.toCacheState(false, false));
    }

    @Test
    void recoveryRecordsBecomeReportsFieldByField() {
        // as the cache recoverer stores an aborted run: path, blocks, bytes, start, end, aborted, error file
        var record = new BlockMetadata("cache-1", "/data/cache", 12, 4096, 1000, 2000, true, "/logs/recovery.log");
        var report = new RecoveryReport(CacheMapper.toJsonArray(List.of(record)).getJsonObject(0));
        assertEquals("/data/cache", report.getCacheUrl());
        assertEquals(12, report.getBlocksRecovered());
        assertEquals(4096, report.getSizeRecovered());
        assertEquals(1000, report.getRecoveryStartDate());
        assertEquals(2000, report.getRecoveryEndDate());
        assertTrue(report.isWasAborted());
        assertEquals("/logs/recovery.log", report.getErrorReportFile());
    }

    @Test
    void anSmbCacheIsReportedWithoutItsPassword() {
        var location = (SmbCacheLocation) CacheMapper.toLocation(
                new SmbCacheDiskLocation("nas", "WORK", "share", "user", "secret", "caches/one"));
        assertEquals("nas", location.getHostname());
        assertEquals("user", location.getUsername());
        assertEquals("caches/one", location.getRelativePath());
        assertNull(location.getPassword());
    }
}
