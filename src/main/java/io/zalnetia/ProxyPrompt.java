/*
 * Asks whether a proxy is used and, if so, for its host, port and optional credentials, starting
 * from the saved SystemSettings, and returns the answers as ServerSettings. A null result means
 * either a cancelled prompt or that nothing needs changing.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.common.model.ServerSettings;
import io.zalnetia.common.model.SystemSettings;

/**
 * Prompts the user for proxy configuration
 */
public class ProxyPrompt {
    private final CLIClient client;
    private final SystemSettings config;

    public ProxyPrompt(CLIClient client, SystemSettings config) {
        this.client = client;
        this.config = config;
    }

    public ServerSettings promptProxy() {
        // A saved proxy counts as enabled when its host is non-empty, and that is the default
        // answer.
        var proxyEnabled = config.getProxyHost() != null && !config.getProxyHost().isEmpty();
        var enableProxy = LineInput.confirm("Enable proxy", proxyEnabled);
        if (enableProxy == null) {
            return null;
        }

        // Answering no for a proxy that was enabled returns all four values empty, which turns the
        // proxy off.
        if (enableProxy == Boolean.TRUE) {
            var proxyHost = CliPrompts.promptString(client, "Proxy host", config.getProxyHost());
            if (proxyHost == null) {
                return null;
            }

            var proxyPort = CliPrompts.promptNumber(client, "Proxy port", config.getProxyPort());
            if (proxyPort == null) {
                return null;
            }

            // Whether a user was stored decides whether a blank password may keep the saved one.
            boolean userPreviouslySaved = config.getProxyUser() != null && !config.getProxyUser().isEmpty();
            var proxyUser = LineInput.readWithCompletion("Username (empty for no authentication)", config.getProxyUser(), null);
            if (proxyUser == null) {
                return null;
            }

            String proxyPassword;
            if (proxyUser.isBlank()) {
                // Without a user name no password is asked for, and an empty one is sent.
                proxyPassword = "";
            } else if (userPreviouslySaved) {
                // pre-populate with proxy user, allow for password to remain unchanged
                proxyPassword = LineInput.readSecret("Password (empty for unchanged)");
                if (proxyPassword == null) {
                    return null;
                }
                if (proxyPassword.isBlank()) {
                    // A blank answer becomes null, the value passed on for an unchanged password.
                    proxyPassword = null;
                }
            } else {
                proxyPassword = CliPrompts.promptString(client, "Password");
                if (proxyPassword == null) {
                    return null;
                }
            }
            // The port is passed on as text.
            return new ServerSettings(proxyHost, proxyPort.toString(), proxyUser, proxyPassword);

        } else if (proxyEnabled) {
            // disable
            return new ServerSettings("", "", "", "");
        } else {
            // No proxy was configured and none is wanted, so there is nothing to save.
            return null;
        }
    }
}
