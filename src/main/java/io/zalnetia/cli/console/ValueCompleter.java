/*
 * Completes prompted values. The type that LineInput sets before each prompt decides the
 * candidates, and a null type offers none.
 */
package io.zalnetia.cli.console;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.node.CompletionType;

import java.util.List;

import org.jline.reader.Candidate;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;

public class ValueCompleter extends ConsoleCompleter {
    private CompletionType completionType;

    public ValueCompleter(CLIClient client) {
        super(client);
    }

    public void setCompletionType(CompletionType completionType) {
        this.completionType = completionType;
    }

    @Override
    public void complete(LineReader reader, ParsedLine line, List<Candidate> candidates) {
        if (completionType != null) {
            // The whole buffer, not just the current word, is taken as the value, so a path
            // containing spaces completes as one; nothing is blocked.
            addCandidates(candidates, line.line(), completionType, List.of());
        }
    }
}
