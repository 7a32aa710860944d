package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.zalnetia.objectStorage.clouds.RehydrationState;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.s3.model.StorageClass;

/** Restore state of archived objects, and the order in which workers take queued work. */
class CloudDriverRulesTest {

    @Test
    void restoreHeaderGivesTheRehydrationState() {
        assertEquals(RehydrationState.UNDONE, CloudDriver.restoreState(true, StorageClass.GLACIER, null).getState());
        assertEquals(RehydrationState.NOT_EXIST, CloudDriver.restoreState(true, StorageClass.STANDARD, null).getState());
        assertEquals(RehydrationState.IN_PROGRESS, CloudDriver.restoreState(true, StorageClass.GLACIER, "ongoing-request=\"true\"").getState());
        var done = CloudDriver.restoreState(true, StorageClass.GLACIER, "ongoing-request=\"false\", expiry-date=\"Fri, 21 Dec 2012 00:00:00 GMT\"");
        assertEquals(RehydrationState.COMPLETED, done.getState());
        assertEquals(Instant.parse("2012-12-21T00:00:00Z"), done.getExpiry());
        var unsupported = CloudDriver.restoreState(false, StorageClass.GLACIER, "ongoing-request=\"true\"");
        assertEquals(RehydrationState.NOT_EXIST, unsupported.getState());
        assertNull(unsupported.getExpiry());
    }

    @Test
    void higherLevelsAreTakenFirstAndRaisedWorkKeepsItsOrder() throws Exception {
        var queue = new PriorityLevelQueue<String>(true);
        queue.put("a0", 0);
        queue.put("b0", 0);
        queue.put("c1", 1);
        queue.put("d0", 0);
        queue.raisePriority(2, s -> s.startsWith("b") || s.startsWith("d"));
        queue.removeMatching(2, s -> s.startsWith("d"));
        List<String> taken = new ArrayList<>();
        while (queue.size() > 0) {
            taken.add(queue.take());
        }
        assertEquals(List.of("b0", "c1", "a0"), taken);
    }
}
