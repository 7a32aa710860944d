/*
 * Tags that tell which role a completion-tree node plays.
 */
package io.zalnetia.cli.node;

public enum NodeType {
    COMMAND_NODE,
    OPTION_NODE,
    HELP_NODE,
    DYNAMIC_NODE
}
