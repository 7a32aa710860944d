package io.zalnetia.objectStorage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Which nodes an operation asks first, and how long it waits for them. */
class OperationContextTest {

    private static final ObjectStorageOperationType TYPE = ObjectStorageOperationType.DOWNLOAD_DATA;

    @Test
    void requiredThenFastestNodesAreAskedAndFailuresLast() {
        var context = new OperationContext();
        context.recordAttempt(Duration.ofMillis(300), true, 0, false, "vol", TYPE, OperationContext.Phase.IDLE.at(200));
        context.recordAttempt(Duration.ofMillis(50), true, 1, false, "vol", TYPE, OperationContext.Phase.IDLE.at(200));
        context.recordAttempt(Duration.ofMillis(10), false, 2, false, "vol", TYPE, OperationContext.Phase.IDLE.at(500));

        assertEquals(List.of(1, 0), context.selectIndices("vol", TYPE, OperationContext.Phase.IDLE, 4, 2, (i, a, t, p, c) -> false));
        assertEquals(List.of(3, 1), context.selectIndices("vol", TYPE, OperationContext.Phase.IDLE, 4, 2, (i, a, t, p, c) -> i == 3));
        // unknown nodes come after known ones, failed nodes last
        assertEquals(List.of(1, 0, 3, 2), context.selectIndices("vol", TYPE, OperationContext.Phase.IDLE, 4, 4, (i, a, t, p, c) -> false));
    }

    @Test
    void timeoutFollowsTheSlowestChosenNodeWithinBounds() {
        var context = new OperationContext();
        assertEquals(OperationContext.DEFAULT_TIMEOUT, context.computeTimeout("vol", TYPE, OperationContext.Phase.IDLE, List.of(0)));

        context.recordAttempt(Duration.ofMillis(1000), true, 0, false, "vol", TYPE, OperationContext.Phase.IDLE.at(200));
        context.recordAttempt(Duration.ofMillis(100), true, 1, false, "vol", TYPE, OperationContext.Phase.IDLE.at(200));
        assertEquals(Duration.ofMillis(3000), context.computeTimeout("vol", TYPE, OperationContext.Phase.IDLE, List.of(0, 1)));
        assertEquals(OperationContext.MIN_TIMEOUT, context.computeTimeout("vol", TYPE, OperationContext.Phase.IDLE, List.of(1)));

        // a fragment of 1 MiB adds its transfer at the slowest accepted rate
        var transfer = new OperationContext.DataSizes(1024 * 1024, 2 * 1024 * 1024);
        assertEquals(Duration.ofMillis(3000 + 4000), context.computeTimeout("vol", TYPE, transfer, List.of(0)));
    }
}
