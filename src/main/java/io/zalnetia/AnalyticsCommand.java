/*
 * Provides the analytics submenu of the console client. navigate dispatches the lowercased command
 * word, and the 'show' command fetches current cache figures, volume figures, or both from the
 * server. Flags parsed by CommandArgs decide which of the two requests run and whether each
 * response is printed as raw JSON or rendered through DiskSpace or TransferStats. getHelpItems
 * supplies the help text for the same command and flags.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.model.cache.DiskSpace;
import io.zalnetia.common.model.volume.TransferStats;

import java.util.LinkedList;
import java.util.List;

public class AnalyticsCommand extends ConsoleMenu {

    public AnalyticsCommand(CLIClient client) {
        super(client);
    }

    @Override
    public GroupType getGroupType() {
        return GroupType.ANALYTICS;
    }

    @Override
    public String getName() {
        return joinPath("analytics");
    }

    @Override
    public ConsoleMenu navigate(String[] args, int ind) {
        // A non-null result from the base menu means it handled the input itself, so that menu is
        // returned and no command here runs.
        ConsoleMenu res = super.navigate(args, ind);
        if (res != null) {
            return res;
        }
        String cmd = args[ind].toLowerCase();
        // Arguments after the command word are parsed starting at ind + 1, while the command word
        // itself is matched case-insensitively.
        CommandArgs cargs = CommandArgs.parse(args, ind + 1);
        switch (cmd) {
            case "show":
                cargs.validate("--cache", ParamType.BOOLEAN_TYPE,
                        "--volume", ParamType.BOOLEAN_TYPE,
                        "--json-output", ParamType.BOOLEAN_TYPE
                );

                showAnalytics(cargs);
                break;
            default:
                client.printLine("Unknown command '%s'", cmd);
                break;
        }
        // Returning this keeps the user in the analytics menu after any command, including an
        // unknown one.
        return this;
    }

    private void showAnalytics(CommandArgs cargs) {
        Boolean cache = (Boolean) cargs.getOrNull("--cache");
        Boolean volume = (Boolean) cargs.getOrNull("--volume");
        Boolean json = (Boolean) cargs.getOrNull("--json-output");
        // An absent flag comes back null and counts as off here, so with neither --cache nor
        // --volume nothing is requested.
        if ((cache != Boolean.TRUE) && (volume != Boolean.TRUE)) {
            client.printLine("Select at least one option");
        } else {
            if (cache == Boolean.TRUE) {
                // With both flags set, the cache request is issued before the volume request, and
                // each callback picks its own output form from the shared json flag.
                client.sendRequest("/api/analytics/cache-current-values", (List) null, res -> {
                    if (json == Boolean.TRUE) {
                        client.printJsonObject(res.toJsonObject());
                    } else {
                        DiskSpace ds = new DiskSpace(res.toJsonObject());
                        client.print(ds.toString());
                    }
                });
            }
            if (volume == Boolean.TRUE) {
                client.sendRequest("/api/analytics/volume-current-values", (List) null, res -> {
                    if (json == Boolean.TRUE) {
                        client.printJsonObject(res.toJsonObject());
                    } else {
                        TransferStats ts = new TransferStats(res.toJsonObject());
                        client.print(ts.toString());
                    }
                });
            }
        }
    }

    @Override
    protected List<String> getHelpItems() {
        // Entries alternate between a command or flag and its description, so additions must keep
        // this pairing and an even list length.
        List<String> res = new LinkedList<>();
        res.add("exit");
        res.add("go back to main menu");
        res.add("quit");
        res.add("quit CLI");

        String how = "show analytics";
        res.add("show");
        res.add(how);

        res.add("  --cache");
        res.add("cache analytics");
        res.add("  --volume");
        res.add("volume analytics");
        res.add("  --json-output");
        res.add("convert output to json");

        return res;
    }
}
