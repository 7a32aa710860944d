package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.common.model.location.SmbJobSource;

/**
 * Asks where an SMB job source lives. Built from an existing source, it first asks the name and
 * description too, every answer is pre-filled with the current value, and a blank password keeps
 * the stored one (the password is then null). Answers stay for the next pass, so a failed request
 * can be corrected without typing everything again.
 */
public class SmbLocationPrompt {
    private final CLIClient client;
    private final boolean editing;
    private String name;
    private String description;
    private String hostname;
    private String domain;
    private String share;
    private String username;
    private String password;

    public SmbLocationPrompt(CLIClient client) {
        this.client = client;
        this.editing = false;
    }

    public SmbLocationPrompt(CLIClient client, SmbJobSource source) {
        this.client = client;
        this.editing = true;
        this.name = source.getName();
        this.description = source.getDescription();
        this.hostname = source.getHostname();
        this.domain = source.getDomain();
        this.share = source.getShareName();
        this.username = source.getUsername();
    }

    /**
     * Returns false as soon as a question is aborted.
     */
    public boolean promptForLocation() {
        if (editing) {
            name = CliPrompts.promptString(client, "Source name", name);
            if (name == null) return false;
            description = LineInput.readWithCompletion("Description", description, null);
            if (description == null) return false;
        }
        hostname = CliPrompts.promptString(client, "Hostname", hostname);
        if (hostname == null) return false;
        domain = LineInput.readWithCompletion("Domain", domain == null ? "" : domain, null);
        if (domain == null) return false;
        share = CliPrompts.promptShareName(client, share);
        if (share == null) return false;
        username = LineInput.readWithCompletion("Username (blank for anonymous)", username, null);
        if (username == null) return false;
        // An anonymous user sends an empty password.
        password = "";
        if (!username.isEmpty()) {
            if (editing) {
                password = LineInput.readSecret("New password (leave blank to keep current)");
                if (password == null) return false;
                if (password.isBlank()) password = null;
            } else {
                password = CliPrompts.promptString(client, "Password");
                if (password == null) return false;
            }
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getHostname() {
        return hostname;
    }

    public String getDomain() {
        return domain;
    }

    public String getShare() {
        return share;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
