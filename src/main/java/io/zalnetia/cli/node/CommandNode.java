/*
 * Completion-tree node for a command word, with the COMMAND_NODE type and a fixed name.
 */
package io.zalnetia.cli.node;

public class CommandNode extends NamedNode {
    public CommandNode(String name, Node... children) {
        super(NodeType.COMMAND_NODE, name, children);
    }

    @Override
    public String toString() {
        return "Command(" + getName() + ")";
    }
}
