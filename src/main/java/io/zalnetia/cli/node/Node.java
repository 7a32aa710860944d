/*
 * Root type of the completion tree. Each node has a NodeType, a child list and its own way of
 * adding JLine candidates.
 */
package io.zalnetia.cli.node;

import java.util.List;

import io.zalnetia.cli.console.ConsoleCompleter;

import lombok.Getter;

import org.jline.reader.Candidate;

@Getter
public abstract class Node {
    private final NodeType type;
    private final List<Node> children;

    public Node(NodeType type, List<Node> children) {
        this.type = type;
        // The list is stored as given, so addChildren works only if the subclass passed a
        // modifiable list, as every subclass shown here does.
        this.children = children;
    }

    public void addChildren(List<Node> nodes) {
        this.children.addAll(nodes);
    }

    abstract public void complete(ConsoleCompleter console, List<Candidate> candidates, String line, List<String> words);
}
