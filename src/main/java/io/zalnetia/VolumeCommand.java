/*
 * Implements the volume level of the console menu. navigate validates the options of list, show,
 * set or air-gap and hands them to a handler, and the handlers other than list first look up the
 * volume by name through CliApi. set and air-gap send a volume configuration to /api/volumes/<id>,
 * and some API error codes lead to a recovery step. A two-factor challenge is answered by
 * prompting and executing the operation, and an SMB share conflict asks the user what to do with
 * the shares and resends. Replies are printed by printResult, and a set that does not end in a
 * rethrown exception also sends an empty patch to the S3 interface endpoint.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.FeInterfaceId;
import io.zalnetia.common.model.VolumeReport;
import io.zalnetia.common.model.VolumeConfig;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceConfigPatch;
import io.zalnetia.common.model.volume.FeVolumeAccessibilityType;
import io.zalnetia.common.model.volume.Volume;
import io.zalnetia.common.model.volume.InterfaceConfig;
import io.zalnetia.common.model.volume.VolumeMigration;
import io.zalnetia.common.util.CommonUtils;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import jnr.posix.util.Platform;

/**
 * Keeps no state of its own; every handler works through the client inherited from ConsoleMenu and
 * prints its outcome rather than returning it.
 */
public class VolumeCommand extends ConsoleMenu
{
    public VolumeCommand(CLIClient client)
    {
        super(client);
    }

    @Override
    public GroupType getGroupType()
    {
        return GroupType.VOLUME;
    }

    @Override
    public String getName()
    {
        return joinPath("volume");
    }

    @Override
    public ConsoleMenu navigate(String[] arguments, int currentArg)
    {
        // The parent gets the first chance at the argument, so shared commands are resolved there
        // before the volume subcommands below.
        ConsoleMenu res = super.navigate(arguments, currentArg);
        if (res != null)
        {
            // super dealt with navigation request, return
            return res;
        }

        // The subcommand is matched case-insensitively, while the options after it are parsed
        // starting at the next argument.
        String cmd = arguments[currentArg].toLowerCase();
        CommandArgs args = CommandArgs.parse(arguments, currentArg + 1);

        switch (cmd)
        {
        case "list":
            // Each validate call names every option the subcommand accepts with its expected type,
            // before any handler reads the values.
            args.validate("--json-output", ParamType.BOOLEAN_TYPE);
            listVolumes(args);
            break;

        case "show":
            args.validate(
                    "--name", ParamType.STRING_TYPE,
                    "--json-output", ParamType.BOOLEAN_TYPE);
            showVolume(args);
            break;

        case "set":
            args.validate(
                    "--name", ParamType.STRING_TYPE,
                    "--s3-api", ParamType.BOOLEAN_TYPE,
                    "--file-system", ParamType.BOOLEAN_TYPE,
                    "--mounted-as-drive", ParamType.BOOLEAN_TYPE,
                    "--drive-letter", ParamType.STRING_TYPE,
                    "--custom-mounting", ParamType.BOOLEAN_TYPE,
                    "--mount-point", ParamType.STRING_TYPE,
                    "--mount-name", ParamType.STRING_TYPE,
                    "--default-fs-mount-point", ParamType.BOOLEAN_TYPE,
                    "--bypass-fs-acl", ParamType.BOOLEAN_TYPE,
                    "--json-input", ParamType.STRING_TYPE,
                    "--json-output", ParamType.BOOLEAN_TYPE,
                    "--recovery-code", ParamType.BOOLEAN_TYPE);
            setVolume(args);
            break;

        case "air-gap":
            args.validate(
                    "--name", ParamType.STRING_TYPE,
                    "--enabled", ParamType.BOOLEAN_TYPE,
                    "--set-schedule", ParamType.BOOLEAN_TYPE,
                    "--clear-schedule", ParamType.BOOLEAN_TYPE,
                    "--show", ParamType.BOOLEAN_TYPE,
                    "--recovery-code", ParamType.BOOLEAN_TYPE);
            handleAirGap(args);
            break;

        default:
            client.printLine("Unknown command '%s'", cmd);
            break;
        }

        // Returning this keeps the console at the volume level after any subcommand, including an
        // unknown one.
        return this;
    }

    private void listVolumes(CommandArgs args)
    {
        // Only Boolean.TRUE selects JSON; an absent flag (null) or an explicit false both produce
        // the table.
        if (args.getOrNull("--json-output") == Boolean.TRUE)
        {
            // The JSON branch prints the server's raw array as is and does not go through
            // CliApi.listVolumes.
            client.sendRequest("/api/volumes", (List) null, b -> client.printJsonArray(b.toJsonArray()));
        }
        else
        {
            List<Volume> volumes = CliApi.listVolumes(client);
            if (volumes.isEmpty())
            {
                client.print("No volume found");
            }
            else
            {
                // The five columns match the five header cells, and each Volume adds its own row
                // through appendTo.
                TextTable t = new TextTable(5);
                t.addCell("Name")
                        .addCell("Storage")
                        .addCell("Download")
                        .addCell("Template")
                        .addCell("Status")
                        .endRow();
                volumes.forEach(v -> v.appendTo(t));
                client.print("%s", t.toString());
            }
        }
    }

    private void showVolume(CommandArgs args)
    {
        Boolean json = args.getOrNull("--json-output");
        String name = args.get("--name");

        // A volume that cannot be found is reported by name rather than raised as an error.
        Volume volume = CliApi.findVolume(client, name);
        if (volume == null)
        {
            client.printLine("Volume '%s' not found", name);
        }
        else if (json == Boolean.TRUE)
        {
            client.printJsonObject(volume.toJson());
        }
        else
        {
            client.print(volume.toString());
        }
    }

    /**
     * Sets the enabled flag in place on the volume's own InterfaceConfig entries and returns the
     * IDs of all interfaces enabled afterwards. For example, with the file system enabled and S3
     * disabled, passing s3Api = TRUE returns [FILE_SYSTEM, S3]. Returns null when both flags are
     * null.
     */
    private List<FeInterfaceId> applyInterfaceFlags(Volume volume, Boolean fileSystem, Boolean s3Api)
    {
        InterfaceConfig fsInterface = volume.getInterfaces()
                .stream()
                .filter(vi -> vi.getInterfaceId() == FeInterfaceId.FILE_SYSTEM)
                .findAny()
                .orElse(null);
        // A flag for an interface the volume lacks is an error, and it is thrown before any
        // request has been sent.
        if (fileSystem != null)
        {
            if (fsInterface == null)
            {
                throw new IllegalArgumentException("File system is not configured on this volume");
            }
            fsInterface.setEnabled(fileSystem.booleanValue());
        }

        InterfaceConfig s3Interface = volume.getInterfaces()
                .stream()
                .filter(vi -> vi.getInterfaceId() == FeInterfaceId.S3)
                .findAny()
                .orElse(null);
        if (s3Api != null)
        {
            if (s3Interface == null)
            {
                throw new IllegalArgumentException("S3 is not configured on this volume");
            }
            s3Interface.setEnabled(s3Api.booleanValue());
        }

        // The returned list covers every enabled interface, not just the ones changed, because the
        // changes were applied to the volume's list first.
        if (fileSystem != null || s3Api != null)
        {
            return volume.getInterfaces()
                    .stream()
                    .filter(InterfaceConfig::isEnabled)
                    .map(InterfaceConfig::getInterfaceId)
                    .collect(Collectors.toList());
        }
        else
        {
            return null;
        }
    }

    private void refreshS3Interface()
    {
        // Every field of the patch is null, so the request sends no setting values to the S3
        // interface endpoint.
        FeInterfaceConfigPatch patch = new FeInterfaceConfigPatch(null, null, null, null);
        client.sendRequest("/api/interfaces/s3", patch.toJson(), null);
    }

    /**
     * The checks run in a fixed order: volume lookup, platform support for each option, at least
     * one option, then the mount path. Any failure prints a message and returns before anything is
     * sent.
     */
    private void setVolume(CommandArgs args)
    {
        String volumeName = args.get("--name");
        Boolean mountedAsDrive = args.getOrNull("--mounted-as-drive");
        String driveLetter = args.getOrNull("--drive-letter");
        Boolean customMounting = args.getOrNull("--custom-mounting");
        String mountPoint = args.getOrNull("--mount-point");
        String mountName = args.getOrNull("--mount-name");
        Boolean defaultFsMountPoint = args.getOrNull("--default-fs-mount-point");
        Boolean fsVisibility = args.getOrNull("--file-system");
        Boolean s3Visibility = args.getOrNull("--s3-api");
        Boolean bypassFsAcl = args.getOrNull("--bypass-fs-acl");
        String jsonData = args.getOrNull("--json-input");
        Boolean json = args.getOrNull("--json-output");
        Boolean recovery = args.getOrNull("--recovery-code");

        Volume volume = CliApi.findVolume(client, volumeName);
        if (volume == null)
        {
            client.printLine("Volume '%s' not found", volumeName);
            return;
        }

        // The drive options and the ACL bypass are refused outside Windows, even when other valid
        // options are also given.
        if ((mountedAsDrive != null || driveLetter != null || bypassFsAcl != null) && !Platform.IS_WINDOWS)
        {
            client.printLine("Only available on Windows platform");
            return;
        }

        // The custom mount options are accepted only on Linux.
        if ((customMounting != null || mountPoint != null || mountName != null) && !Platform.IS_LINUX)
        {
            client.printLine("Only available on Linux platform");
            return;
        }

        // The default mount point option is refused only on macOS, so it is accepted on both Linux
        // and Windows.
        if (defaultFsMountPoint != null && Platform.IS_MAC)
        {
            client.printLine("Configuration only available on Linux and Windows platforms");
            return;
        }

        if (mountedAsDrive != null || mountName != null || customMounting != null || mountPoint != null || s3Visibility != null || fsVisibility != null
                || driveLetter != null || bypassFsAcl != null || defaultFsMountPoint != null)
        {
            // Everything is fine
        }
        else
        {
            client.printLine("Select at least one option");
            return;
        }

        // The final mount point is the given parent folder joined with the mount name, or with the
        // volume name when no mount name is given. For example, --mount-point /mnt on volume vol1
        // gives /mnt/vol1, and adding --mount-name data gives /mnt/data.
        if (mountPoint != null)
        {
            try
            {
                Path path = Path.of(mountPoint);
                if (mountName != null)
                {
                    path = path.resolve(mountName);
                }
                else
                {
                    path = path.resolve(volumeName);
                }
                mountPoint = path.toString();
            }
            catch (InvalidPathException ex)
            {
                client.printLine("Invalid path '%s'", mountPoint);
                return;
            }
        }
        else if (mountName != null)
        {
            client.printLine("Missing parameter '%s'", "mount-point");
            return;
        }

        // This call also changes the interface flags on the local volume object, whichever branch
        // builds the config below.
        List<FeInterfaceId> interfaces = applyInterfaceFlags(volume, fsVisibility, s3Visibility);

        // If applyInterfaceFlags throws we did not reach that point
        VolumeConfig config;
        if (jsonData == null)
        {
            config = new VolumeConfig(interfaces,
                    mountedAsDrive, driveLetter, customMounting, mountPoint, bypassFsAcl, defaultFsMountPoint);
        }
        else
        {
            // When JSON input is given, the config is built from that JSON alone, and the
            // individual options only served the checks above.
            config = new VolumeConfig(new JsonObject(jsonData));
        }

        String path = "/api/volumes/" + volume.getId();
        try
        {
            client.sendRequest(path, config.toJson(),
                    b -> printResult(b, json));
        }
        catch (ApiException ex)
        {
            // Error codes that ErrorCode does not recognise, and recognised codes other than the
            // two handled here, reach the caller unchanged.
            ErrorCode err = ErrorCode.fromValue(ex.getErrorCode());
            if (err == null)
            {
                throw ex;
            }

            switch (err)
            {
            case TFA_REQUIRED:
                handleTfaRequired(ex, json, recovery == Boolean.TRUE);
                break;
            case SMB_SHARE_CONFLICT:
                Boolean doUpdateShares = askSmbShareAction(ex);
                if (doUpdateShares != null)
                {
                    // The user's answer is stored on the same config, which is then resent to the
                    // same path with the same printer.
                    config.setDeletable(doUpdateShares);
                    client.sendRequest(path, config.toJson(),
                            b -> printResult(b, json));
                }
                break;
            default:
                throw ex;
            }
        }

        // This runs after a successful request and after either handled error, including a
        // cancelled SMB prompt. It does not run when an exception is rethrown.
        refreshS3Interface();
    }

    /**
     * Repeats the two-factor prompt until an operation is produced or the prompt returns null. The
     * error details are parsed again from the original response body on each pass. An ApiException
     * with a recognised error code ends the loop by propagating, while any other one prints its
     * message and prompts again.
     */
    private void handleTfaRequired(ApiException ex, Boolean json, boolean recovery)
    {
        boolean keepGoing = true;
        while (keepGoing)
        {
            try
            {
                TwoFactorOperation op = CliApi.promptTwoFactor(client, new ErrorDetails(new JsonObject(ex.getResponseBody())),
                        recovery);
                // A null operation means nothing is executed, but the loop still ends.
                if (op != null)
                {
                    client.sendMessage("/api/2fa/operation-execute", op.toJson(),
                            b -> printResult(b, json));
                }
                keepGoing = false;
            }
            catch (ApiException loopEx)
            {
                ErrorCode retryErrCode = ErrorCode.fromValue(loopEx.getErrorCode());
                if (retryErrCode != null)
                {
                    throw loopEx;
                }
                client.print(loopEx.getMessage());
            }
        }
    }

    /**
     * Shows the conflicting SMB shares and turns the user's choice into the value setVolume passes
     * to setDeletable. R gives FALSE, M gives TRUE, and C, no answer or anything else gives null,
     * which means do not resend.
     */
    private Boolean askSmbShareAction(ApiException ex)
    {
        VolumeMigration conflict;
        try
        {
            conflict = new VolumeMigration(new JsonObject(ex.getResponseBody()));
        }
        catch (Exception mapperEx)
        {
            // If the response body cannot be mapped, the original API error is rethrown instead of
            // the mapping failure.
            throw ex;
        }

        client.print("The following SMB shares point to '%s' and would need to be updated for the new path '%s':",
                conflict.getOldPath(), conflict.getNewPath());
        conflict.getShares().forEach(sh -> client.print("  - %s  (%s)", sh.getName(), sh.getPath()));

        client.print("");
        // The allowed letters are given in lower case, while the checks below compare against
        // upper-case letters.
        String response = LineInput.askLetter("What should happen to these shares [R=remove, M=move to new path, C=cancel]",
                "rmc");
        if (response == null || response.equals("C"))
        {
            // Cancel
            return null;
        }
        else if (response.equals("R"))
        {
            return Boolean.FALSE;
        }
        else if (response.equals("M"))
        {
            return Boolean.TRUE;
        }
        else
        {
            return null;
        }
    }

    /**
     * A null buffer means the reply had no body, so only the success line is printed.
     */
    private void printResult(Buffer b, Boolean json)
    {
        if (b == null)
        {
            client.print("Changes successfully applied");
        }
        else if (json == Boolean.TRUE)
        {
            client.printJsonObject(b.toJsonObject());
        }
        else
        {
            // In text mode, the WARNINGS header appears only when there is at least one warning,
            // and the success line is printed either way.
            VolumeReport rep = new VolumeReport(b.toJsonObject());
            List<String> warnings = rep.getWarnings();
            if (!warnings.isEmpty())
            {
                client.print("WARNINGS:");
            }
            warnings.forEach(w -> client.print(CommonUtils.wrapText(w, "- ", 50, 4)));
            client.print("Changes successfully applied");
        }
    }

    /**
     * Runs exactly one air-gap action per call: show, enable or disable, set schedule, or clear
     * schedule. Combinations that match none of the branches are rejected with a message.
     */
    private void handleAirGap(CommandArgs args)
    {
        String volumeName = args.get("--name");
        Boolean enabled = args.getOrNull("--enabled");
        Boolean setSchedule = args.getOrNull("--set-schedule");
        Boolean clearSchedule = args.getOrNull("--clear-schedule");
        Boolean show = args.getOrNull("--show");
        Boolean recovery = args.getOrNull("--recovery-code");

        Volume volume = CliApi.findVolume(client, volumeName);
        if (volume == null)
        {
            client.printLine("Volume '%s' not found", volumeName);
            return;
        }

        // The manager is bound to the volume found above, and each branch asks it to prompt for or
        // build the config to send.
        AirGapManager prompt = new AirGapManager(client, volume);
        VolumeConfig config;
        if (enabled == null && setSchedule == null && clearSchedule == null && show == null)
        {
            client.print("Select at least one option");
            return;
        }
        else if (show == Boolean.TRUE && clearSchedule == null && setSchedule == null)
        {
            if (volume != null)
            {
                prompt.showSchedule();
            }
            return;
        }
        else if (enabled != null && setSchedule == null && clearSchedule == null && show == null)
        {
            // Enabling goes through the manager's interactive setup, while disabling builds a
            // config that marks the volume ACCESSIBLE without prompting.
            if (enabled.booleanValue())
            {
                config = prompt.configureAirGap();
            }
            else
            {
                config = new VolumeConfig(null, FeVolumeAccessibilityType.ACCESSIBLE);
            }
        }
        else if (setSchedule == Boolean.TRUE && clearSchedule == null && show == null)
        {
            config = prompt.buildSchedule(false);
        }
        else if (clearSchedule == Boolean.TRUE && setSchedule == null && show == null)
        {
            config = prompt.clearSchedule();
        }
        else
        {
            client.print("Only one option at a time");
            return;
        }

        String path = "/api/volumes/" + volume.getId();

        try
        {
            // A null config from the manager means there is nothing to send, and the command ends
            // quietly.
            if (config != null)
            {
                // Air-gap replies are always printed as text, because this command has no JSON
                // output option.
                client.sendRequest(path, config.toJson(),
                        b -> printResult(b, false));
            }
        }
        catch (ApiException ex)
        {
            ErrorCode err = ErrorCode.fromValue(ex.getErrorCode());
            if (err == null)
            {
                throw ex;
            }

            // Only the two-factor challenge is handled here, because SMB share conflicts are
            // handled only by set.
            switch (err)
            {
            case TFA_REQUIRED:
                handleTfaRequired(ex, false, recovery == Boolean.TRUE);
                break;
            default:
                throw ex;
            }
        }
    }

    /**
     * Entries come in pairs: a command or option line, then its description. The platform-specific
     * options mirror the platform checks in setVolume.
     */
    @Override
    protected List<String> getHelpItems()
    {
        List<String> items = new LinkedList<>();
        items.add("exit");
        items.add("go back to main level");

        items.add("list");
        items.add("show volume list");
        items.add("  --json-output");
        items.add("convert output to json");

        items.add("quit");
        items.add("quit CLI");

        items.add("set");
        items.add("edit volume configuration");
        items.add("  --name <name>");
        items.add("volume name (required)");
        if (Platform.IS_WINDOWS)
        {
            items.add("  --mounted-as-drive yes|no");
            items.add("mount volume as drive");
            items.add("  --drive-letter A:|...|Z:");
            items.add("drive letter for mounting");
            items.add("  --bypass-fs-acl yes|no");
            items.add("bypass Windows file system Security Descriptors (ACL)");
        }
        if (Platform.IS_LINUX)
        {
            items.add("  --custom-mounting yes|no");
            items.add("enable volume custom mount-point");
            items.add("  --mount-point <path>");
            items.add("custom mount-point parent folder");
            items.add("  --mount-name <name>");
            items.add("custom mount-point name");
        }
        // The default mount point entry is listed on both Linux and Windows, matching the check in
        // setVolume that rejects it only on macOS.
        if (!Platform.IS_MAC)
        {
            items.add("  --default-fs-mount-point yes|no");
            items.add("mount volume in the default mount-point");
        }
        items.add("  --file-system yes|no");
        items.add("make volume visible through file system");
        items.add("  --s3-api yes|no");
        items.add("make volume visible through s3 api");
        items.add("  --json-input <data>");
        items.add("use json data as input");
        items.add("  --json-output");
        items.add("convert output to json");
        items.add("  --recovery-code");
        items.add("use 2FA recovery code");

        // The help text does not say so, but handleAirGap accepts only one of these options per
        // call.
        items.add("air-gap");
        items.add("configure the air-gap scheduling of a volume");
        items.add("  --name <name>");
        items.add("volume name (required)");
        items.add("  --enabled yes|no");
        items.add("enable or disable air-gapping");
        items.add("  --set-schedule");
        items.add("set air-gap schedule for certain week days");
        items.add("  --clear-schedule");
        items.add("clear air-gap schedule for certain week days");
        items.add("  --show");
        items.add("show air-gap configuration");
        items.add("  --recovery-code");
        items.add("use 2FA recovery code");

        items.add("show");
        items.add("show volume details");
        items.add("  --name <name>");
        items.add("volume name (required)");
        items.add("  --json-output");
        items.add("convert output to json");
        return items;
    }
}
