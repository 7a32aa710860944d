package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.LineInput;

/**
 * First step of creating a job source: its kind (SMB or S3), name and description. The location
 * itself is asked by SmbLocationPrompt or S3LocationPrompt.
 */
public class JobSourcePrompt {
    private final CLIClient client;
    private String type;
    private String name;
    private String description;

    public JobSourcePrompt(CLIClient client) {
        this.client = client;
    }

    /**
     * Returns false when a question is aborted; the type is then null. "S" picks SMB, "3" picks
     * S3.
     */
    public boolean promptForSource() {
        type = null;
        String letter = LineInput.askLetter("Source type, (S)MB or S(3)", "S3");
        if (letter == null) return false;
        String sourceName = CliPrompts.promptString(client, "Source name", name);
        if (sourceName == null) return false;
        String sourceDescription = LineInput.readWithCompletion("Description", description, null);
        if (sourceDescription == null) return false;

        name = sourceName;
        description = sourceDescription;
        type = letter.equals("S") ? "SMB" : "S3";
        return true;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
