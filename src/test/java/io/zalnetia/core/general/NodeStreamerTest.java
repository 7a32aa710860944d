package io.zalnetia.core.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.zalnetia.common.model.object.ObjectListQuery;

import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Object listings page by marker and prefix, forward and backward. */
class NodeStreamerTest {

    private static final NodeStreamer<String> STREAMER = new NodeStreamer<>(
            new TreeMap<>(java.util.Map.of("a", "", "b1", "", "b2", "", "b3", "", "c", "")), s -> Stream.empty());

    private static List<String> keys(boolean forward, String marker, String prefix) {
        return STREAMER.streamKeys(query(forward, marker, prefix)).toList();
    }

    private static ObjectListQuery query(boolean forward, String marker, String prefix) {
        return new ObjectListQuery("/", forward, 10, marker, prefix, null, null, null, null, null, null);
    }

    @Test
    void pagesStartAfterTheMarkerInTheQueryDirection() {
        assertEquals(List.of("a", "b1", "b2", "b3", "c"), keys(true, null, null));
        assertEquals(List.of("b3", "c"), keys(true, "b2", null));
        assertEquals(List.of("b1", "a"), keys(false, "b2", null));
    }

    @Test
    void prefixBoundsTheListingAndAMarkerOutsideItKeepsOrEmptiesIt() {
        assertEquals(List.of("b1", "b2", "b3"), keys(true, null, "b"));
        assertEquals(List.of("b1", "b2", "b3"), keys(true, "a", "b"));
        assertEquals(List.of(), keys(true, "c", "b"));
        assertEquals(List.of("b3", "b2", "b1"), keys(false, "c", "b"));
    }

    @Test
    void walkingBackIncludesTheMarkerAndNeedsOne() {
        assertEquals(List.of("b2", "b1", "a"), STREAMER.streamKeysReversed(query(true, "b2", null)).toList());
        assertEquals(List.of(), STREAMER.streamKeysReversed(query(true, null, null)).toList());
    }
}
