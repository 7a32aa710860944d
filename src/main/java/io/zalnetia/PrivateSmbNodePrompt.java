package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.common.model.privateNode.SmbConfig;
import io.zalnetia.common.model.privateNode.SmbPrivateNode;

/**
 * Edits the connection of an SMB on-prem node. Every answer is pre-filled with the node's current
 * value; a blank password keeps the stored one (it is sent as null), and an anonymous user sends
 * an empty password.
 */
public class PrivateSmbNodePrompt {
    private final CLIClient client;
    private final SmbPrivateNode node;

    public PrivateSmbNodePrompt(CLIClient client, SmbPrivateNode node) {
        this.client = client;
        this.node = node;
    }

    /**
     * Returns null as soon as a question is aborted.
     */
    public SmbConfig promptForNode() {
        String hostname = CliPrompts.promptString(client, "Hostname", node.getHostname());
        if (hostname == null) return null;
        String domain = LineInput.readWithCompletion("Domain", node.getDomain() == null ? "" : node.getDomain(), null);
        if (domain == null) return null;
        String shareName = CliPrompts.promptShareName(client, node.getShareName());
        if (shareName == null) return null;
        String username = LineInput.readWithCompletion("Username (blank for anonymous)", node.getUsername(), null);
        if (username == null) return null;
        String password = "";
        if (!username.isEmpty()) {
            password = LineInput.readSecret("New password (leave blank to keep current)");
            if (password == null) return null;
            if (password.isBlank()) password = null;
        }
        return new SmbConfig(hostname, domain, shareName, username, password);
    }
}
