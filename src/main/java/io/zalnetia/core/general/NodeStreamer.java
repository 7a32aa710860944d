/*
 * Streams keys, or values mapped to FileNodes, from a sorted map in the order and range an
 * ObjectListQuery asks for: limited to a key prefix, walked forward or backward, and resumed at a
 * marker. The normal methods return what follows the marker in the query direction. The reversed
 * ones walk the opposite way starting at the marker itself, and return nothing when there is no
 * marker. The value variants pass the value stream to the mapper, which turns it into FileNodes.
 */
package io.zalnetia.core.general;

import io.zalnetia.common.model.object.ObjectListQuery;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;

import java.util.Comparator;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import static java.util.Comparator.naturalOrder;

final class NodeStreamer<T> {

    private enum Direction {
        FORWARD {
            @Override
            Direction reversed() {
                return BACKWARD;
            }
        },
        BACKWARD {
            @Override
            Direction reversed() {
                return FORWARD;
            }
        };

        static Direction of(ObjectListQuery query) {
            return query.getIsForwardList() ? FORWARD : BACKWARD;
        }

        abstract Direction reversed();
    }

    private final NavigableMap<String, T> map;
    private final Function<Stream<T>, Stream<FileNode>> mapper;

    NodeStreamer(NavigableMap<String, T> map, Function<Stream<T>, Stream<FileNode>> mapper) {
        this.map = Objects.requireNonNull(map);
        this.mapper = Objects.requireNonNull(mapper);
    }

    Stream<String> streamKeys(ObjectListQuery query) {
        Direction dir = Direction.of(query);
        return streamEntries(map, dir, query.getMarker(), false, query.getPrefix())
                .map(Entry::getKey);
    }

    Stream<String> streamKeysReversed(ObjectListQuery query) {
        Direction dir = Direction.of(query).reversed();
        String marker = query.getMarker();
        // With keys a, b, c, d and a forward query with marker b, streamKeys gives c, d while this
        // gives b, a.
        return marker == null ? Stream.empty() : streamEntries(map, dir, marker, true, query.getPrefix())
                .map(Entry::getKey);
    }

    Stream<FileNode> streamNodes(ObjectListQuery query) {
        Direction dir = Direction.of(query);
        return mapper.apply(streamEntries(map, dir, query.getMarker(), false, query.getPrefix())
                .map(Entry::getValue));
    }

    Stream<FileNode> streamNodesReversed(ObjectListQuery query) {
        Direction dir = Direction.of(query).reversed();
        String marker = query.getMarker();
        return marker == null ? Stream.empty() : mapper.apply(streamEntries(map, dir, marker, true, query.getPrefix())
                .map(Entry::getValue));
    }

    private static <T> Stream<Entry<String, T>> streamEntries(
            NavigableMap<String, T> map, Direction direction, String marker, boolean isInclusive, String prefix) {
        Objects.requireNonNull(direction);
        // Marker checks must use the same order as the map, so a map without its own comparator
        // falls back to natural String order.
        Comparator<? super String> cmp = map.comparator() != null ? map.comparator() : naturalOrder();
        NavigableMap<String, T> view = map;
        String prefixEnd = null;
        if (prefix != null && !prefix.isEmpty()) {
            // Skip past artifacts that do not begin with the prefix
            prefixEnd = prefix + Character.MAX_VALUE;
            view = view.subMap(prefix, true, prefixEnd, false);
        }
        if (direction == Direction.BACKWARD) {
            // In a descending view tailMap yields the keys below the marker, so one tailMap call
            // below serves both directions.
            view = view.descendingMap();
        }
        if (marker != null) {
            // A marker outside the prefix range would make tailMap throw on the range-limited
            // view, so it is resolved here: the view lies wholly after the marker or wholly before
            // it.
            if (prefixEnd != null && (cmp.compare(marker, prefix) < 0 || cmp.compare(marker, prefixEnd) > 0)) {
                if (direction == Direction.FORWARD && cmp.compare(marker, prefix) < 0
                        || direction == Direction.BACKWARD && cmp.compare(marker, prefixEnd) > 0) {
                    // Entire view lies after the marker
                    return view.entrySet().stream();
                } else {
                    // Entire view lies before the marker
                    return Stream.empty();
                }
            }
            // Skip past artifacts that occur before the marker
            return view.tailMap(marker, isInclusive).entrySet().stream();
        }
        return view.entrySet().stream();
    }
}
