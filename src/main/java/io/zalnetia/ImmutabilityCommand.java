/*
 * Console menu for viewing, changing and removing the immutability settings of a stored object
 * addressed by its volume path. navigate validates the options for each command and hands off to a
 * helper. show reads the object through CliApi, while edit and remove build a request with
 * ImmutabilityPrompt (or, for edit, from raw JSON) and send it through the client. When the server
 * answers that two-factor authentication is needed, the helpers enter a loop that prompts for a
 * code and posts it to "/api/2fa/operation-execute". The loop repeats after failures whose error
 * code ErrorCode doesn't recognise. Remove always continues to the two-factor prompt after its
 * first request.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.object.ObjectReference;
import io.zalnetia.common.model.object.ObjectPermissionEntry;
import io.zalnetia.common.model.object.StoredObject;
import io.zalnetia.common.model.volume.Volume;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ImmutabilityCommand extends ConsoleMenu {
    public ImmutabilityCommand(CLIClient client) {
        super(client);
    }

    @Override
    public GroupType getGroupType() {
        return GroupType.IMMUTABILITY;
    }

    @Override
    public String getName() {
        return joinPath("browse-data", "immutability");
    }

    @Override
    public ConsoleMenu navigate(String[] args, int offset) {
        // The base class gets first chance at the word, and a non-null result from it is returned
        // untouched.
        ConsoleMenu cmd = super.navigate(args, offset);
        if (cmd != null) {
            return cmd;
        }

        var command = args[offset].toLowerCase();
        var arg = CommandArgs.parse(args, offset + 1);

        switch (command) {
            case "show":
                arg.validate("--path", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
                showImmutability(arg);
                break;
            case "edit":
                // --path is declared, but with --json-input the object id comes from the JSON and
                // the path is never read.
                arg.validate("--path", ParamType.STRING_TYPE, "--json-input", ParamType.STRING_TYPE, "--json-output",
                        ParamType.BOOLEAN_TYPE, "--recovery-code", ParamType.BOOLEAN_TYPE);
                editImmutability(arg);
                break;
            case "remove":
                arg.validate("--path", ParamType.STRING_TYPE, "--recovery-code", ParamType.BOOLEAN_TYPE);
                removeImmutability(arg);
                break;
            default:
                client.printLine("Unknown command '%s'", command);
        }

        return this;
    }

    private void showImmutability(CommandArgs arg) {
        // arg.get, unlike getOrNull, is used for --path, which the help marks as required, and the
        // path is normalized before the lookup.
        var path = CliPrompts.normalizePath((String) arg.get("--path"));
        var jsonOutput = (Boolean) arg.getOrNull("--json-output");

        StoredObject object = CliApi.getLiveObjectInfo(client, path);

        // The JSON form prints only the immutability part, not the whole object, and the text form
        // passes the object's type to describe.
        var immutability = object.getImmutability();
        if (jsonOutput == Boolean.TRUE) {
            client.printJsonObject(immutability.toJson());
        } else {
            client.print(immutability.describe(object.getType()));
        }
    }

    private void applyImmutability(StoredObject object, Volume volume, Boolean jsonOutput, Boolean recoveryCode) {
        // The prompt needs both the object and its volume, and a null result means the user left
        // the prompt, so nothing is sent.
        ImmutabilityPrompt promptConfig = new ImmutabilityPrompt(client, object, volume);
        ObjectPermissionEntry request = promptConfig.promptImmutabilityConfig();
        if (request == null) {
            return;
        }

        try {
            client.sendMessage("/api/live-objects/set-immutability", request.toJson(), req -> {
                var updatedObject = new StoredObject(req.toJsonObject());
                var immutability = updatedObject.getImmutability();
                if (jsonOutput == Boolean.TRUE) {
                    client.printJsonObject(immutability.toJson());
                } else {
                    client.print("Changes successfully applied");
                }
            });
        } catch (ApiException ex) {
            ErrorCode errorCode = ErrorCode.fromValue(ex.getErrorCode());
            if (errorCode == null) {
                throw ex;
            }
            switch (errorCode) {
                // Only TFA_REQUIRED leads to the two-factor step, and the original exception is
                // handed along because its response body carries the challenge details.
                case TFA_REQUIRED:
                    handleTfaRetry(object.getId(), jsonOutput, recoveryCode == Boolean.TRUE, ex);
                    break;
                default:
                    throw ex;
            }
        }
    }

    // known error codes are rethrown; other errors are printed and the 2FA prompt repeats
    private void handleTfaRetry(String id, Boolean jsonOutput, boolean recoveryCode, ApiException origin) {
        while (true) {
            try {
                // The challenge details are parsed again from the first failure's body on every
                // pass, so each retry prompts from the same details.
                var details = new ErrorDetails(new JsonObject(origin.getResponseBody()));
                TwoFactorOperation otp = CliApi.promptTwoFactor(client, details, recoveryCode);
                // A null from the prompt ends the method without sending anything and without a
                // message.
                if (otp != null) {
                    // The execute call's response is ignored; in JSON mode the object is fetched
                    // again by id and printed whole, unlike the direct path, which prints only its
                    // immutability part.
                    client.sendMessage("/api/2fa/operation-execute", otp.toJson(), req -> {
                    });
                    if (jsonOutput == Boolean.TRUE) {
                        StoredObject updatedObject = CliApi.getLiveObjectInfo(client, id);
                        client.printJsonObject(updatedObject.toJson());
                    } else {
                        client.print("Changes successfully applied");
                    }
                }
                return;
            } catch (ApiException ex2) {
                // This is the reverse of the callers' rule: a recognised code escapes the loop,
                // while an unrecognised one is shown and the prompt comes back, with no limit on
                // attempts.
                ErrorCode errorCode = ErrorCode.fromValue(ex2.getErrorCode());
                if (errorCode != null) {
                    throw ex2;
                }
                client.print(ex2.getMessage());
            }
        }
    }

    private void editImmutability(CommandArgs arg) {
        var json = (String) arg.getOrNull("--json-input");
        var jsonOutput = (Boolean) arg.getOrNull("--json-output");
        var recoveryCode = (Boolean) arg.getOrNull("--recovery-code");

        // Without --json-input the interactive path is taken; with it, the JSON is parsed as an
        // ObjectPermissionEntry and sent as is, with no prompt and no volume lookup.
        if (json == null) {
            var path = CliPrompts.normalizePath((String) arg.get("--path"));
            StoredObject object = CliApi.getLiveObjectInfo(client, path);
            // The volume name is derived from the path, and a volume that can't be found stops the
            // edit with a message instead of an exception.
            var volumeName = CliPrompts.getVolumeName(path);
            Volume volume = CliApi.findVolume(client, volumeName);
            if (volume == null) {
                client.printLine("Volume '%s' not found", volumeName);
                return;
            }
            applyImmutability(object, volume, jsonOutput, recoveryCode);
        } else {
            try {
                ObjectPermissionEntry object = new ObjectPermissionEntry(new JsonObject(json));
                try {
                    client.sendMessage("/api/live-objects/set-immutability", object.toJson(), req -> {
                        var updatedObject = new StoredObject(req.toJsonObject());
                        var immutability = updatedObject.getImmutability();
                        if (jsonOutput == Boolean.TRUE) {
                            client.printJsonObject(immutability.toJson());
                        } else {
                            // Unlike the interactive path, success here prints the new
                            // immutability description instead of a fixed confirmation.
                            client.print(immutability.describe(updatedObject.getType()));
                        }
                    });
                } catch (ApiException ex) {
                    ErrorCode errorCode = ErrorCode.fromValue(ex.getErrorCode());
                    if (errorCode == null) {
                        throw ex;
                    }
                    switch (errorCode) {
                        case TFA_REQUIRED:
                            handleTfaRetry(object.getObjectId(), jsonOutput, recoveryCode == Boolean.TRUE, ex);
                            break;
                        default:
                            throw ex;
                    }
                }
            } catch (DecodeException ex) {
                // The message names the expected schema so the user can correct input that isn't
                // valid JSON.
                client.printLine("Bad json format. See 'ObjectImmutabilityByActionUpdate' definition");
            }
        }
    }

    private void removeImmutability(CommandArgs arg) {
        var path = CliPrompts.normalizePath((String) arg.get("--path"));
        var recoveryCode = (Boolean) arg.getOrNull("--recovery-code");

        StoredObject object = CliApi.getLiveObjectInfo(client, path);
        var volumeName = CliPrompts.getVolumeName(path);
        Volume volume = CliApi.findVolume(client, volumeName);
        if (volume == null) {
            client.printLine("Volume '%s' not found", volumeName);
            return;
        }

        ImmutabilityPrompt promptConfig = new ImmutabilityPrompt(client, object, volume);
        // A null result means the user declined, which ends the removal silently.
        ObjectReference request = promptConfig.buildRetentionUpdate();
        if (request == null) {
            return;
        }
        AtomicReference<ErrorDetails> errorRef = new AtomicReference<>();
        // The remove response is read as details for the two-factor challenge, and the
        // AtomicReference lets the lambda hand that value out, since a captured local can't be
        // reassigned; an ApiException from this first request is not caught here.
        client.sendMessage("/api/live-objects/remove-immutability", request.toJson(), req -> errorRef.set(new ErrorDetails(req.toJsonObject())));
        boolean retry;
        // The loop repeats only after an ApiException without a recognised code, while success, a
        // null prompt result and recognised codes all leave it, the last by rethrowing.
        do {
            retry = false;
            try {
                // --recovery-code is nullable, and comparing it with Boolean.TRUE turns an absent
                // flag into false.
                TwoFactorOperation otp = CliApi.promptTwoFactor(client, errorRef.get(), recoveryCode == Boolean.TRUE);
                if (otp != null) {
                    client.sendMessage("/api/2fa/operation-execute", otp.toJson(), req -> client.print("Immutability configuration removed"));
                }
            } catch (ApiException ex2) {
                ErrorCode errorCode = ErrorCode.fromValue(ex2.getErrorCode());
                if (errorCode != null) {
                    throw ex2;
                }
                client.print(ex2.getMessage());
                retry = true;
            }
        } while (retry);
    }

    @Override
    protected List<String> getHelpItems() {
        // Each command or option line is followed by its description line, the same pairwise
        // layout as the other menus.
        List<String> result = new LinkedList<>();
        result.add("exit");
        result.add("go back to browse-data menu");
        result.add("quit");
        result.add("quit CLI");
        result.add("edit");
        result.add("edit object immutability configuration (Two-Factor Authentication required to change existing configuration)");
        result.add("  --path <path>");
        result.add("absolute volume path (required)");
        result.add("  --json-input <data>");
        result.add("use json data as input");
        result.add("  --json-output");
        result.add("convert output to json");
        result.add("  --recovery-code");
        result.add("use 2FA recovery code");
        result.add("remove");
        result.add("remove object immutability configuration (Two-Factor Authentication required)");
        result.add("  --path <path>");
        result.add("absolute volume path (required)");
        result.add("  --recovery-code");
        result.add("use 2FA recovery code");
        result.add("show");
        result.add("show object immutability configuration");
        result.add("  --path <path>");
        result.add("absolute volume path (required)");
        result.add("  --json-output");
        result.add("convert output to json");
        return result;
    }
}
