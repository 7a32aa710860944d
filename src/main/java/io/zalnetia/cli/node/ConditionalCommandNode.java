/*
 * Command node whose name is offered for completion only while a supplied condition holds. The
 * condition is read again on every completion call, so the answer can change between keystrokes.
 */
package io.zalnetia.cli.node;

import java.util.List;
import java.util.function.BooleanSupplier;

import io.zalnetia.cli.console.ConsoleCompleter;

import org.jline.reader.Candidate;

public class ConditionalCommandNode extends NamedNode {
    private final BooleanSupplier condition;

    public ConditionalCommandNode(String name, BooleanSupplier condition, Node... children) {
        super(NodeType.COMMAND_NODE, name, children);
        this.condition = condition;
    }

    @Override
    public void complete(ConsoleCompleter console, List<Candidate> candidates, String line, List<String> words) {
        // A false condition adds no candidate, but the node and its children stay in the tree.
        if (condition.getAsBoolean()) {
            super.complete(console, candidates, line, words);
        }
    }

    @Override
    public String toString() {
        return "ConditionalCommand(" + getName() + ")";
    }
}
