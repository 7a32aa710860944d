/*
 * Completion node that shows a fixed help text rather than a word to insert.
 */
package io.zalnetia.cli.node;

import java.util.ArrayList;
import java.util.List;

import io.zalnetia.cli.console.ConsoleCompleter;

import lombok.Getter;

import org.jline.reader.Candidate;

@Getter
public class HelpNode extends Node {
    private final String text;

    public HelpNode(String text, Node... nodes) {
        super(NodeType.HELP_NODE, new ArrayList<>(List.of(nodes)));
        this.text = text;
    }

    @Override
    public void complete(ConsoleCompleter console, List<Candidate> candidates, String line, List<String> words) {
        // Value and display are empty, the text goes in the description slot, and complete is
        // false, so the entry shows the text but inserts nothing.
        candidates.add(new Candidate("", "", null, text, null, null, false));
    }

    @Override
    public String toString() {
        return "Help(" + text + ")";
    }
}
