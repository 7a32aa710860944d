/*
 * Lets the user change a local job source's name and description at the console, starting from the
 * source's current values. edit returns false as soon as either prompt is cancelled, and the
 * getters then give the answers.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.common.model.location.LocalJobSource;

public class SourceDetailsEditor {
    private final CLIClient client;
    private String sourceName = null;
    private String description = null;

    public SourceDetailsEditor(CLIClient client, LocalJobSource source) {
        this.client = client;
        sourceName = source.getName();
        description = source.getDescription();
    }
    
    /**
     * The name is asked before the description, so a cancelled description leaves the new name
     * stored.
     */
    public boolean edit() {
        sourceName = CliPrompts.promptString(client, "Source name", sourceName);
        if (sourceName == null) {
            return false;
        }
        description = LineInput.readWithCompletion("Description", description, null);
        if (description == null) {
            return false;
        }

        return true;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getDescription() {
        return description;
    }
}
