/*
 * Console menu for the file-system interface settings, which turns the words typed after the menu
 * name into requests to "/api/interfaces/file-system" through the shared client. navigate parses
 * and validates the options, then routes "show", "enable", "disable" and "set" to private helpers.
 * Each helper builds its own request and prints from the response callback. The "set" path can
 * take a second round trip when the server reports an SMB share conflict: it asks the user what to
 * do with the affected shares, then resends the same patch with that choice added.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceSettings;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceSettingsPatch;
import io.zalnetia.common.model.volume.VolumeMigration;
import io.vertx.core.json.JsonObject;

import java.util.LinkedList;
import java.util.List;

import jnr.posix.util.Platform;

public class FileSystemCommand extends ConsoleMenu {

    public FileSystemCommand(CLIClient client) {
        super(client);
    }

    @Override
    public GroupType getGroupType() {
        return GroupType.FILE_SYSTEM;
    }

    @Override
    public String getName() {
        // The path places this menu below the settings menu, which is where "exit" returns to
        // according to the help text.
        return joinPath("settings", "file-system");
    }

    @Override
    public ConsoleMenu navigate(String[] args, int offset) {
        // Commands the base menu recognises take precedence, and this menu reads the word itself
        // only when the base menu returns null.
        ConsoleMenu cmd = super.navigate(args, offset);
        if (cmd != null) {
            return cmd;
        }

        // The command word is matched case-insensitively, while everything after it is parsed into
        // named options.
        var command = args[offset].toLowerCase();
        var arg = CommandArgs.parse(args, offset + 1);

        switch (command) {
            case "show":
                // validate is given the full set of options the command accepts as name/type
                // pairs, and enable and disable accept none.
                arg.validate("--json-output", ParamType.BOOLEAN_TYPE);
                showInterfaceSettings(arg);
                break;
            case "enable":
                arg.validate();
                setInterfaceEnabled(true);
                break;
            case "disable":
                arg.validate();
                setInterfaceEnabled(false);
                break;
            case "set":
                arg.validate("--mount-point", ParamType.STRING_TYPE, "--allow-other-users", ParamType.BOOLEAN_TYPE,
                        "--json-output", ParamType.BOOLEAN_TYPE);
                setInterfaceSettings(arg);
                break;
            default:
                // An unknown word only prints a message, and the method still returns this menu so
                // the user stays here.
                client.printLine("Unknown command '%s'", command);
        }

        return this;
    }

    private void showInterfaceSettings(CommandArgs arg) {
        // A missing flag gives null, and the identity check against Boolean.TRUE then treats it
        // like false, so plain text is the default.
        var jsonOutput = (Boolean) arg.getOrNull("--json-output");
        client.sendRequest("/api/interfaces/file-system", (List) null, req -> {
            if (jsonOutput == Boolean.TRUE) {
                client.printJsonObject(req.toJsonObject());
            } else {
                FeInterfaceSettings feInterfaceSettings = new FeInterfaceSettings(req.toJsonObject());
                client.print(feInterfaceSettings.toString());
            }
        });
    }

    private void setInterfaceEnabled(boolean enabled) {
        // The mount point and the other-users flag stay null, so this request carries the enabled
        // state alone.
        FeInterfaceSettingsPatch object = new FeInterfaceSettingsPatch(enabled, null, null);
        client.sendRequest("/api/interfaces/file-system", object.toJson(), req -> {
            client.print(enabled ? "Interface is now up" : "Interface is now down");
        });
    }

    private void setInterfaceSettings(CommandArgs arg) {
        var jsonOutput = (Boolean) arg.getOrNull("--json-output");
        var mountPoint = (String) arg.getOrNull("--mount-point");
        var allowOtherUsers = (Boolean) arg.getOrNull("--allow-other-users");

        // The Linux check runs first, so on another platform --allow-other-users fails even when
        // --mount-point is also given.
        if (allowOtherUsers != null && !Platform.IS_LINUX) {
            client.printLine("Only available on Linux platform");
            return;
        }
        // At least one of the two settings must be present, because --json-output alone changes
        // nothing.
        if (mountPoint == null && allowOtherUsers == null) {
            client.printLine("Select at least one option");
            return;
        }

        // confirm mount point change
        Boolean confirmed = true;
        // Only a mount-point change asks for confirmation, defaulting to no, while
        // --allow-other-users alone goes straight to the request; anything but an explicit TRUE
        // from the prompt aborts without a message.
        if (mountPoint != null) {
            confirmed = LineInput.confirm("Do you really want to change the mount-point location", false);
        }
        if (confirmed != Boolean.TRUE) {
            return;
        }

        // apply new settings
        FeInterfaceSettingsPatch object = new FeInterfaceSettingsPatch(null, mountPoint, allowOtherUsers);
        try {
            client.sendRequest("/api/interfaces/file-system", object.toJson(), req -> {
                if (jsonOutput == Boolean.TRUE) {
                    client.printJsonObject(req.toJsonObject());
                } else {
                    client.print("Changes successfully applied");
                }
            });
        } catch (ApiException ex) {
            // Codes that ErrorCode doesn't map, and every mapped code other than
            // SMB_SHARE_CONFLICT, are rethrown to the caller unchanged.
            ErrorCode errorCode = ErrorCode.fromValue(ex.getErrorCode());
            if (errorCode == null) {
                throw ex;
            }

            switch (errorCode) {
                case SMB_SHARE_CONFLICT: {
                    // The user's answer is written into the same patch object and the request is
                    // sent once more; a cancel (null) ends silently, and an ApiException from the
                    // second send is not caught here.
                    Boolean move = resolveShareConflicts(ex);
                    if (move != null) {
                        object.setSmbMoveShares(move);
                        client.sendRequest("/api/interfaces/file-system", object.toJson(), req -> {
                            if (jsonOutput == Boolean.TRUE) {
                                client.printJsonObject(req.toJsonObject());
                            } else {
                                client.print("Changes successfully applied");
                            }
                        });
                    }
                    break;
                }
                default:
                    throw ex;
            }
        }
    }

    // return value: TRUE=move, FALSE=remove, NULL=cancel
    private Boolean resolveShareConflicts(ApiException ex) {
        // The conflict details come from the failed response body, and if that body can't be
        // parsed into a VolumeMigration, the original ApiException is rethrown instead of the
        // parse error.
        VolumeMigration m;
        try {
            var error = new JsonObject(ex.getResponseBody());
            m = new VolumeMigration(error);
        } catch (Exception e) {
            throw ex;
        }
        client.print("The following SMB shares point to '%s' and would need to be updated for the new path '%s':", m.getOldPath(), m.getNewPath());
        m.getShares().forEach(e -> client.print("  - %s  (%s)", e.getName(), e.getPath()));
        client.print("");
        // Any result other than exactly "R" or "M", null included, is treated as cancel.
        String action = LineInput.askLetter("What should happen to these shares [R=remove, M=move to new path, C=cancel]", "rmc");
        if (action == null || action.equals("C")) {
            return null;
        } else if (action.equals("R")) {
            return false;
        } else if (action.equals("M")) {
            return true;
        } else {
            return null;
        }
    }

    @Override
    protected List<String> getHelpItems() {
        // Entries come in pairs, a command or option followed by its description, so additions
        // must keep that alternation.
        List<String> result = new LinkedList<>();
        result.add("exit");
        result.add("go back to settings menu");
        result.add("quit");
        result.add("quit CLI");
        result.add("disable");
        result.add("disable file system interface");
        result.add("enable");
        result.add("enable file system interface");
        result.add("set");
        result.add("set file system configuration");
        result.add("  --mount-point <path>");
        result.add("parent mount-point folder");
        // Listed only on Linux, which matches the platform check in setInterfaceSettings.
        if (Platform.IS_LINUX) {
            result.add("  --allow-other-users yes|no");
            result.add("allow other users to access mount-point");
        }
        result.add("  --json-input <data>");
        result.add("use json data as input");
        result.add("  --json-output");
        result.add("convert output to json");
        result.add("show");
        result.add("show file system configuration");
        result.add("  --json-output");
        result.add("convert output to json");
        return result;
    }
}
