/*
 * Provides the app-version submenu, where 'update' and 'version' both fetch the node config
 * through CliApi.getAppVersion and act on the returned OnPremNodeConfig. For update, the config's
 * fields choose one of four outcomes: print getSecretKey with a contact message, report that the
 * agent is up-to-date, ask for a manual download from getAccessKey, or start the updater in the
 * client. For version, the config is printed either as JSON or as its name followed by
 * showVersionStatus.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.model.OnPremNodeConfig;

import java.util.LinkedList;
import java.util.List;

public class AppVersionCommand extends ConsoleMenu {

    public AppVersionCommand(CLIClient client) {
        super(client);
    }

    @Override
    public GroupType getGroupType() {
        return GroupType.APP_VERSION;
    }

    @Override
    public String getName() {
        return joinPath("app-version");
    }

    @Override
    public ConsoleMenu navigate(String[] args, int ind) {
        ConsoleMenu res = super.navigate(args, ind);
        if (res != null) {
            return res;
        }
        String cmd = args[ind].toLowerCase();
        CommandArgs cargs = CommandArgs.parse(args, ind + 1);
        switch (cmd) {
            case "update":
                // update takes no options, so validate is called with an empty list.
                cargs.validate(
                );

                updateAgent();
                break;
            case "version":
                cargs.validate("--json-output", ParamType.BOOLEAN_TYPE);

                showVersion(cargs);
                break;
            default:
                client.printLine("Unknown command '%s'", cmd);
                break;
        }
        return this;
    }

    private void updateAgent() {
        OnPremNodeConfig ver = CliApi.getAppVersion(client);
        // A null config is the only failure case handled, and it stops both commands before any
        // field is read.
        if (ver == null) {
            client.printLine("Cannot get current version from server");
        } else {
            // The checks run in a fixed order: a non-null getSecretKey takes precedence over
            // isEnabled and isSecure, so it is printed even when an update is enabled.
            if (ver.getSecretKey() != null) {
                client.printLine("%s", ver.getSecretKey());
                client.printLine("Please contact us so we can help you fix the issue.\n" +
                        "https://vendor.example/company/contact-us/");
            } else {
                // When isEnabled is false, no update action is taken. When it is true, isSecure
                // chooses between a manual download from the location in getAccessKey and calling
                // startUpdater.
                if (!ver.isEnabled()) {
                    client.print("The storage agent is up-to-date");
                } else {
                    if (ver.isSecure()) {
                        client.print("Please download the most recent version from '%s' and re-install the storage agent",
                                ver.getAccessKey());
                    } else {
                        client.startUpdater();
                    }
                }
            }
        }
    }

    private void showVersion(CommandArgs cargs) {
        Boolean json = (Boolean) cargs.getOrNull("--json-output");
        OnPremNodeConfig ver = CliApi.getAppVersion(client);
        if (ver == null) {
            client.printLine("Cannot get current version from server");
        } else {
            // Only an explicit --json-output true selects JSON. An absent or false flag prints the
            // name and status text instead.
            if (json == Boolean.TRUE) {
                client.printJsonObject(ver.toJson());
            } else {
                client.print("Current storage agent version: " + ver.getName());
                showVersionStatus(ver);
            }
        }
    }

    @Override
    protected List<String> getHelpItems() {
        // Entries alternate between a command or flag and its description, so the list must keep
        // this pairing order.
        List<String> res = new LinkedList<>();
        res.add("exit");
        res.add("go back to main menu");
        res.add("quit");
        res.add("quit CLI");

        res.add("update");
        res.add("check for update");
        res.add("version");
        res.add("show current version");

        res.add("  --json-output");
        res.add("convert output to json");

        return res;
    }
}
