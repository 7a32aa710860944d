/*
 * Base for command and option nodes: a fixed name that completes as itself, plus a child list that
 * can grow.
 */
package io.zalnetia.cli.node;

import java.util.ArrayList;
import java.util.List;

import io.zalnetia.cli.console.ConsoleCompleter;

import lombok.Getter;

import org.jline.reader.Candidate;

@Getter
public abstract class NamedNode extends Node {
    private final String name;

    public NamedNode(NodeType type, String name, Node... nodes) {
        // The new ArrayList around List.of lets addChildren append later, and List.of rejects any
        // null child.
        super(type, new ArrayList<>(List.of(nodes)));
        this.name = name;
    }

    @Override
    public void complete(ConsoleCompleter console, List<Candidate> candidates, String line, List<String> words) {
        // The candidate is flagged complete only when the name is non-empty.
        candidates.add(new Candidate(name, name, null, null, null, null, !name.isEmpty()));
    }
}
