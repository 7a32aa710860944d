package io.zalnetia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonObject;
import io.zalnetia.common.model.FeInterfaceId;
import io.zalnetia.common.model.PolicyConfiguration;
import io.zalnetia.common.model.SystemSettings;
import io.zalnetia.common.model.VolumeConfig;
import io.zalnetia.common.model.cache.FeCacheSettings;
import io.zalnetia.common.model.location.SmbCacheLocation;
import io.zalnetia.common.model.privateNode.FePrivateNodeState;
import io.zalnetia.common.model.privateNode.S3PrivateNode;
import io.zalnetia.common.util.LocalTimeUtil;

import java.text.ParseException;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Models the CLI sends to the backend, and the time rules of schedules. */
class CommonModelTest {

    @Test
    void volumeUpdateKeepsEachSettingThroughJson() {
        var config = new VolumeConfig(List.of(FeInterfaceId.values()[0]), true, "Z", false, "/mnt/v", true, null);
        var read = new VolumeConfig(new JsonObject(config.toJson().encode()));
        assertEquals(config.getInterfaceIds(), read.getInterfaceIds());
        assertEquals(true, read.isEnabled());
        assertEquals("Z", read.getName());
        assertEquals(false, read.isReadOnly());
        assertEquals("/mnt/v", read.getPath());
        assertEquals(true, read.isHidden());
        assertNull(read.isArchived());
        assertNull(read.getAccessibility());
    }

    @Test
    void locationsAndNodesComeBackAsTheirKind() {
        var smb = new SmbCacheLocation("nas", "", "share", "bob", "pw", "cache");
        var settings = new FeCacheSettings(new JsonObject(new FeCacheSettings(smb, 10L, false).toJson().encode()));
        var location = assertInstanceOf(SmbCacheLocation.class, settings.getLocation());
        assertEquals("smb://nas/share/cache", location.getFullUrl());

        var node = new S3PrivateNode("n1", "node", FePrivateNodeState.OK, null, "https://s3", "b", "eu", "key",
                true, false, true, false);
        var read = new S3PrivateNode(new JsonObject(node.toJson().encode()));
        assertEquals("node", read.getName());
        assertEquals(FePrivateNodeState.OK, read.getState());
        assertTrue(read.isSsl() && read.isChunkedUpload() && !read.isPathStyle());
    }

    @Test
    void intervalsAreEndExclusiveWholeDayAndWrapMidnight() {
        LocalTime ten = LocalTime.of(10, 0);
        LocalTime noon = LocalTime.of(12, 0);
        assertTrue(LocalTimeUtil.isBetween(ten, ten, noon));
        assertFalse(LocalTimeUtil.isBetween(noon, ten, noon));
        assertTrue(LocalTimeUtil.isBetween(LocalTime.of(3, 0), LocalTime.MIDNIGHT, LocalTime.MIDNIGHT));
        assertTrue(LocalTimeUtil.isBetween(LocalTime.of(1, 0), LocalTime.of(23, 0), LocalTime.of(2, 0)));
        assertFalse(LocalTimeUtil.isBetween(noon, LocalTime.of(23, 0), LocalTime.of(2, 0)));
    }

    @Test
    void promptDefaultsParseBackAndBadInputIsRejected() throws Exception {
        long now = 1_700_000_000_000L;
        long minute = now - now % 60_000;
        assertEquals(minute, LocalTimeUtil.parseDateTime(LocalTimeUtil.formatDateTime(now)).getEpochMillis());
        assertEquals(LocalTimeUtil.formatTime(now), LocalTimeUtil.normalizeTime(LocalTimeUtil.parseTime(LocalTimeUtil.a(now))));
        assertEquals(LocalTimeUtil.c(now), LocalTimeUtil.formatDate(now));
        assertThrows(ParseException.class, () -> LocalTimeUtil.parseTime("25:99"));
        assertEquals(java.time.LocalDate.of(2026, 12, 14), LocalTimeUtil.parseDay("14/12/2026"));
        assertThrows(ParseException.class, () -> LocalTimeUtil.parseDay("2026-12-14"));
        assertThrows(IllegalArgumentException.class, () -> LocalTimeUtil.parseDateTime("tomorrow"));
    }

    /** The advanced settings as JSON without --hidden leave out the two sync settings. */
    @Test
    void advancedSettingsWithoutHiddenLeaveOutTheSyncSettings() {
        var settings = new SystemSettings(1024L, 4, null, null, null, false, false, 10L, 1L, 65536, 8);
        JsonObject shown = settings.toJsonWithoutFileSync();
        assertFalse(shown.containsKey("dataSyncActionWorkers"));
        assertFalse(shown.containsKey("dataSyncReadBufferSize"));
        assertEquals(4, shown.getInteger("dataParallelThreads"));
        assertEquals(8, settings.toJson().getInteger("dataSyncActionWorkers"));
    }

    /** A policy read from JSON without a display unit converts back to JSON. */
    @Test
    void policyWithoutDisplayUnitGoesToJson() {
        var json = new PolicyConfiguration(new JsonObject().put("afterSeconds", 7200)).toJson();
        assertEquals(7200L, json.getLong("afterSeconds"));
        assertFalse(json.containsKey("durationForDisplay"));
    }

    /** A table printed twice gives the same text both times. */
    @Test
    void tableRendersTheSameEachTime() {
        var table = new TextTable(2).addCell("Name").addCell("Size").endRow().addCell("a.txt").addCell("9");
        assertEquals(table.toString(), table.toString());
    }
}
