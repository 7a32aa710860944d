/*
 * Completion node whose candidates come from ConsoleCompleter at completion time, chosen by its
 * CompletionType rather than by a fixed name.
 */
package io.zalnetia.cli.node;

import java.util.ArrayList;
import java.util.List;

import io.zalnetia.cli.console.ConsoleCompleter;

import org.jline.reader.Candidate;

public class DynamicNode extends Node {
    private final CompletionType completionType;

    public DynamicNode(CompletionType completionType, Node... nodes) {
        super(NodeType.DYNAMIC_NODE, new ArrayList<>(List.of(nodes)));
        this.completionType = completionType;
    }

    @Override
    public void complete(ConsoleCompleter console, List<Candidate> candidates, String line, List<String> words) {
        // Line and words are passed on unchanged, and what gets added is decided by
        // ConsoleCompleter.addCandidates.
        console.addCandidates(candidates, line, completionType, words);
    }
}
