/*
 * Named option node that also records whether the option is required. The short constructor makes
 * the option not required.
 */
package io.zalnetia.cli.node;

import lombok.Getter;

@Getter
public class OptionNode extends NamedNode {
    private final boolean required;

    public OptionNode(String name, Node... nodes) {
        super(NodeType.OPTION_NODE, name, nodes);
        this.required = false;
    }

    public OptionNode(String name, boolean required, Node... nodes) {
        super(NodeType.OPTION_NODE, name, nodes);
        this.required = required;
    }

    @Override
    public String toString() {
        return "Option(" + getName() + ")";
    }
}
