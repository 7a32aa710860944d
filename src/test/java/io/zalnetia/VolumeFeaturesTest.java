package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalnetia.client.model.AirGapInterval;
import io.zalnetia.core.configuration.zalnetia.accessibility.ScheduleEvaluator;
import io.zalnetia.core.general.volumes.MetadataSignerTracker;
import io.zalnetia.core.general.volumes.MetadataSignerTracker.UnknownSignerStatus;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Air-gap schedules, metadata signer tracking and cache-level migration requests. */
class VolumeFeaturesTest {

    @Test
    void airGapScheduleCoversItsWindowsOnly() {
        // 2026-12-14 is a Monday.
        var schedule = Map.of("monday", List.of(new AirGapInterval("09:00", "17:00"), new AirGapInterval("22:00", "02:00")));
        assertTrue(ScheduleEvaluator.isScheduledAt(at(14, 9, 0), schedule));
        assertFalse(ScheduleEvaluator.isScheduledAt(at(14, 17, 0), schedule));
        assertTrue(ScheduleEvaluator.isScheduledAt(at(14, 23, 30), schedule));
        assertFalse(ScheduleEvaluator.isScheduledAt(at(15, 10, 0), schedule));
        assertNull(ScheduleEvaluator.isScheduledAt(at(14, 10, 0), null));
    }

    @Test
    void unknownSignerIsPendingUntilTheSessionIsFetchedAgain() {
        var tracker = new MetadataSignerTracker();
        tracker.setSigners("vol", Set.of("a", "b"));
        assertTrue(tracker.hasAllSigners("vol", Set.of("a", "b", "c")));
        assertFalse(tracker.hasAllSigners("vol", Set.of("a")));

        assertEquals(UnknownSignerStatus.PENDING, tracker.resolveUnknownSigner("vol", new byte[0]));
        tracker.markPending("vol");
        assertFalse(tracker.hasAllSigners("vol", Set.of("a", "b")));
        assertFalse(tracker.needsSync("vol"));
        assertEquals(UnknownSignerStatus.PENDING, tracker.resolveUnknownSigner("vol", new byte[0]));

        tracker.setRequestedAtNanos(System.nanoTime());
        assertTrue(tracker.needsSync("vol"));
        assertEquals(UnknownSignerStatus.UNTRUSTED, tracker.resolveUnknownSigner("vol", new byte[0]));

        tracker.clearPending("vol");
        assertFalse(tracker.needsSync("vol"));
        assertTrue(tracker.hasAllSigners("vol", Set.of("a", "b")));
    }

    @Test
    void refusedCacheMigrationNamesItsReason() {
        assertDoesNotThrow(() -> MigrationStartResult.started().throwIfNotStarted());
        assertThrows(CacheFolderMigrationInvalidParametersException.class, () -> MigrationStartResult.invalidLevel().throwIfNotStarted());
        assertThrows(CacheFolderMigrationSameParametersException.class, () -> MigrationStartResult.sameLevel().throwIfNotStarted());
        var running = assertThrows(CacheFolderMigrationAlreadyRunningException.class, () -> MigrationStartResult.alreadyRunning().throwIfNotStarted());
        assertTrue(running.getFormattedMessage().contains("migration is currently in progress"));
    }

    private static ZonedDateTime at(int day, int hour, int minute) {
        return ZonedDateTime.of(2026, 12, day, hour, minute, 0, 0, ZoneOffset.UTC);
    }
}
