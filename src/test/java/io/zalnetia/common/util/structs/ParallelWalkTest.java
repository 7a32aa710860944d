package io.zalnetia.common.util.structs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import org.junit.jupiter.api.Test;

/** The tree walk that file-sync jobs use to discover source entries. */
class ParallelWalkTest {

    record Node(String name, List<Node> kids, boolean broken) implements Tree.Node<Node> {
        @Override
        public Optional<Lazy<CloseableIterator<Node>>> children() {
            if (kids.isEmpty() && !broken) {
                return Optional.empty();
            }
            return Optional.of(Lazy.of(() -> {
                if (broken) {
                    throw new IllegalStateException("cannot list " + name);
                }
                return CloseableIterator.ofStream(kids.stream());
            }));
        }
    }

    static Node leaf(String name) {
        return new Node(name, List.of(), false);
    }

    private final Node tree = new Node("root", List.of(
            new Node("a", List.of(leaf("a1"), new Node("a2", List.of(leaf("a21")), false)), false),
            new Node("skip", List.of(leaf("hidden")), false),
            new Node("bad", List.of(), true)), false);

    private Set<String> walk(int depth, boolean recursive, Set<String> failed) {
        Set<String> seen = ConcurrentHashMap.newKeySet();
        ParallelWalk.<Node, Void>start(ForkJoinPool.commonPool(), tree, depth, recursive, n -> {
            seen.add(n.name());
            return n.name().equals("skip") ? Result.skip() : Result.next();
        }, (n, e) -> failed.add(n.name())).join();
        return seen;
    }

    @Test
    void skipAndDepthBoundTheWalkAndFailuresAreReported() {
        Set<String> failed = ConcurrentHashMap.newKeySet();
        assertEquals(Set.of("root", "a", "a1", "a2", "a21", "skip", "bad"), walk(0, true, failed));
        assertEquals(Set.of("bad"), failed);
        assertEquals(Set.of("root", "a", "skip", "bad"), walk(1, false, ConcurrentHashMap.newKeySet()));
    }

    @Test
    void visitorFailureEndsTheWalk() {
        var handle = ParallelWalk.<Node, Void>start(ForkJoinPool.commonPool(), tree, 0, true, n -> {
            if (n.name().equals("a21")) {
                throw new IllegalArgumentException("stop");
            }
            return Result.next();
        }, (n, e) -> { });
        assertThrows(IllegalArgumentException.class, handle::join);
    }
}
