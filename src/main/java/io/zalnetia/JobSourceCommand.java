/*
 * Implements the job-sources console menu: navigate takes the first token as the command, parses
 * the rest into CommandArgs, checks the options that command accepts and hands off to one private
 * handler. Handlers find a source by name through CliApi and call the /api/job-sources endpoints
 * through the shared client. The data comes either from a JSON string given with --json-input or
 * from prompt objects run in a loop until the server accepts the request or the user stops. The
 * --json-output flag switches printing between the raw JSON response and a short text message or
 * TextTable.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.CreateJobS3SourceRequest;
import io.zalnetia.common.model.CreateJobSmbSourceRequest;
import io.zalnetia.common.model.CreateJobSourceRequest;
import io.zalnetia.common.model.UpdateJobLocalSourceRequest;
import io.zalnetia.common.model.UpdateJobS3SourceRequest;
import io.zalnetia.common.model.UpdateJobSmbSourceRequest;
import io.zalnetia.common.model.location.FeJobSourceBase;
import io.zalnetia.common.model.location.FeJobSourceType;
import io.zalnetia.common.model.location.LocalJobSource;
import io.zalnetia.common.model.location.S3JobSource;
import io.zalnetia.common.model.location.SmbJobSource;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Menu for SMB, S3 and local job sources; every network call and all printing go through the
 * client passed to the ConsoleMenu constructor.
 */
public class JobSourceCommand extends ConsoleMenu {

    public JobSourceCommand(CLIClient client) {
        super(client);
    }

    @Override
    public GroupType getGroupType() {
        return GroupType.SOURCES;
    }

    @Override
    public String getName() {
        // joinPath builds the menu path from two segments, so this menu sits under
        // data-synchronizer.
        return joinPath("data-synchronizer", "job-sources");
    }

    @Override
    public ConsoleMenu navigate(final String[] tokens, final int start) {
        // The base menu sees the tokens first; a non-null submenu from it wins, and only a null
        // result lets the commands below run.
        final ConsoleMenu submenu = super.navigate(tokens, start);
        if (submenu != null) {
            return submenu;
        }

        // Lowercasing makes command words case-insensitive, so 'LIST' and 'list' both reach
        // listSources; tokens[start] must exist, and options are parsed from start + 1 onward.
        final String command = tokens[start].toLowerCase();
        final CommandArgs parsedArgs = CommandArgs.parse(tokens, start + 1);

        // Each case validates its own option set before dispatch: 'create' goes to createSource, 'edit'
        // to editSource, 'list' to listSources, 'show' to showSource and 'remove' to removeSource.
        switch (command) {
            case "create":
                // create accepts no --name; the name comes from the JSON input or from the
                // prompts.
                parsedArgs.validate("--json-input", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
                createSource(parsedArgs);
                return this;
            case "edit":
                parsedArgs.validate("--name", ParamType.STRING_TYPE, "--json-input", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
                editSource(parsedArgs);
                return this;
            case "list":
                parsedArgs.validate("--json-output", ParamType.BOOLEAN_TYPE);
                listSources(parsedArgs);
                return this;
            case "show":
                parsedArgs.validate("--name", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
                showSource(parsedArgs);
                return this;
            case "remove":
                // remove accepts only --name, so its output is always text.
                parsedArgs.validate("--name", ParamType.STRING_TYPE);
                removeSource(parsedArgs);
                return this;
            default:
                // An unknown word prints a message and keeps this menu current instead of failing;
                // every case returns this.
                client.printLine("Unknown command '%s'", command);
                return this;
        }
    }

    private void listSources(final CommandArgs parsedArgs) {
        // The flag is compared with Boolean.TRUE, so an absent option, read as null, selects the
        // text branch.
        final Boolean isJsonOutput = (Boolean) parsedArgs.getOrNull("--json-output");
        if (isJsonOutput == Boolean.TRUE) {
            // JSON mode skips the typed model and prints the server's array as received.
            client.sendRequest("/api/job-sources", (List) null, response -> client.printJsonArray(response.toJsonArray()));
        } else {
            final List<FeJobSourceBase> sources = CliApi.listJobSources(client);
            if (sources.isEmpty()) {
                client.print("No job source found", new Object[0]);
            } else {
                // Each source writes its own row through appendTo, so the four header cells must
                // stay in the order appendTo fills them.
                final TextTable table = new TextTable(4);
                table.addCell("Name").addCell("Type").addCell("Usage number").addCell("Connection state").endRow();
                sources.forEach(sourceData -> sourceData.appendTo(table));
                client.print(table.toString(), new Object[0]);
            }
        }
    }

    private void showSource(final CommandArgs parsedArgs) {
        final Boolean isJsonOutput = (Boolean) parsedArgs.getOrNull("--json-output");
        final String name = (String) parsedArgs.get("--name");

        // A null result from findJobSource means no source has that name, and the message echoes
        // the name as typed.
        final FeJobSourceBase feSource = CliApi.findJobSource(client, name);
        if (feSource == null) {
            client.printLine("Job source '%s' not found", name);
        } else if (isJsonOutput == Boolean.TRUE) {
            client.printJsonObject(feSource.toJson());
        } else {
            client.print(feSource.toString(), new Object[0]);
        }
    }

    /**
     * Builds a create request from prompts. JobSourcePrompt collects the name, description and
     * type, then an SMB or S3 location prompt collects the connection details, and the request is
     * posted to /api/job-sources.
     */
    private void createSourceInteractively(final Boolean isJsonOutput) {
        final JobSourcePrompt sourcePrompt = new JobSourcePrompt(client);
        boolean stillLoop = true;
        // Prompt again until a source is created or the user stops
        while (stillLoop) {
            // The return value only decides whether another pass follows; the current pass still
            // runs to its end, so false ends the loop after this pass.
            stillLoop = sourcePrompt.promptForSource();
            CreateJobSourceRequest jobSource = null;
            // With no type chosen there is nothing to build, so the pass is skipped.
            if (sourcePrompt.getType() == null) {
                continue;
            }
            // Matching is case-insensitive, and any other type, whatever its case, goes to the S3
            // prompt.
            if (sourcePrompt.getType().equalsIgnoreCase("SMB")) {
                final SmbLocationPrompt locationPrompt = new SmbLocationPrompt(client);
                if (locationPrompt.promptForLocation()) {
                    jobSource = new CreateJobSmbSourceRequest(sourcePrompt.getName(), sourcePrompt.getDescription(), locationPrompt.getHostname(),
                            locationPrompt.getDomain(), locationPrompt.getShare(), locationPrompt.getUsername(), locationPrompt.getPassword());
                }
            } else {
                final S3LocationPrompt locationPrompt = new S3LocationPrompt(client);
                if (locationPrompt.promptForLocation()) {
                    jobSource = new CreateJobS3SourceRequest(sourcePrompt.getName(), sourcePrompt.getDescription(), locationPrompt.getEndpoint(),
                            locationPrompt.getBucket(), locationPrompt.getAccessKey(), locationPrompt.getSecretKey(), locationPrompt.getRegion(),
                            locationPrompt.isPathStyle(), locationPrompt.getCertificateName(), locationPrompt.getCertificate(), locationPrompt.isUseProxy());
                }
            }
            // A location prompt that returns false leaves jobSource null, so the pass ends without
            // sending.
            if (jobSource == null) {
                continue; // aborted
            }
            try {
                client.sendMessage("/api/job-sources", jobSource.toJson(), response -> {
                    if (isJsonOutput == Boolean.TRUE) {
                        client.printJsonObject(response.toJsonObject());
                    } else {
                        client.print("New %s source created", sourcePrompt.getType());
                    }
                    return;
                });
                // Reached only when sendMessage returns without an ApiException, so one successful
                // create ends the prompting.
                break;
            } catch (ApiException ex) {
                // An API failure is reported through handleError and the loop continues, so the
                // user can answer again while stillLoop is true.
                client.handleError(ex);
            }
        }
    }

    /**
     * With no --json-input the user is prompted; otherwise the JSON string is parsed and sent
     * once, with no retry.
     */
    private void createSource(final CommandArgs parsedArgs) {
        final Boolean isJsonOutput = (Boolean) parsedArgs.getOrNull("--json-output");
        final String jsonInput = (String) parsedArgs.getOrNull("--json-input");
        if (jsonInput == null) {
            createSourceInteractively(isJsonOutput);
        } else {
            try {
                final JsonObject data = new JsonObject(jsonInput);
                // A missing type defaults to SMB. For example, {"type":"S3"} builds an S3 request,
                // while {"name":"a"} builds an SMB one.
                final String type = Objects.requireNonNullElse(data.getString("type"), "SMB");
                CreateJobSourceRequest jobSource;
                // This check is case-sensitive. Only exactly "S3" builds an S3 request; any other
                // value, including "s3", or no type at all is parsed as an SMB request.
                if (type.equals("S3")) {
                    jobSource = new CreateJobS3SourceRequest(data);
                } else {
                    jobSource = new CreateJobSmbSourceRequest(data);
                }

                client.sendMessage("/api/job-sources", jobSource.toJson(), response -> {
                    if (isJsonOutput == Boolean.TRUE) {
                        client.printJsonObject(response.toJsonObject());
                    } else {
                        // The message prints the type string as resolved above, so a source with
                        // no type in its JSON reports 'New SMB source created'.
                        client.print("New %s source created", type);
                    }
                    return;
                });
            } catch (DecodeException ex) {
                // Malformed JSON from the JsonObject constructor lands here, and nothing is sent;
                // only decode errors are caught in this method.
                client.printLine("Bad json format. See 'CreateJobSourceRequest' definition");
            }
        }
    }

    /**
     * Edits only the name and description of a local source through SourceDetailsEditor. It asks
     * again after each API error until a request to /api/job-sources/<id> succeeds or edit()
     * returns false.
     */
    private void editLocalSource(final LocalJobSource localSource, final Boolean isJsonOutput) {
        final SourceDetailsEditor detailsEditor = new SourceDetailsEditor(client, localSource);
        while (detailsEditor.edit()) {
            final UpdateJobLocalSourceRequest jobSource = new UpdateJobLocalSourceRequest(detailsEditor.getSourceName(), detailsEditor.getDescription());
            try {
                client.sendRequest("/api/job-sources/" + localSource.getId(), jobSource.toJson(), response -> {
                    if (isJsonOutput == Boolean.TRUE) {
                        client.printJsonObject(response.toJsonObject());
                    } else {
                        client.print("Changes successfully applied");
                    }
                });
                // Returning after the first accepted request keeps the editor from being shown
                // again.
                return;
            } catch (ApiException ex) {
                // On failure only the message is printed, and the loop asks for the details again.
                client.print(ex.getMessage());
            }
        }
    }

    /**
     * Same loop as editLocalSource, but the SMB location prompt is built from the existing source
     * and also supplies the hostname, domain, share and credentials.
     */
    private void editSmbSource(final SmbJobSource smbSource, final Boolean isJsonOutput) {
        final SmbLocationPrompt locationPrompt = new SmbLocationPrompt(client, smbSource);
        while (locationPrompt.promptForLocation()) {
            final UpdateJobSmbSourceRequest jobSource = new UpdateJobSmbSourceRequest(locationPrompt.getName(), locationPrompt.getDescription(),
                    locationPrompt.getHostname(), locationPrompt.getDomain(), locationPrompt.getShare(), locationPrompt.getUsername(), locationPrompt.getPassword());
            try {
                client.sendRequest("/api/job-sources/" + smbSource.getId(), jobSource.toJson(), response -> {
                    if (isJsonOutput == Boolean.TRUE) {
                        client.printJsonObject(response.toJsonObject());
                    } else {
                        client.print("Changes successfully applied");
                    }
                });
                return;
            } catch (ApiException ex) {
                client.print(ex.getMessage());
            }
        }
    }

    /**
     * S3 version of the same loop; the update carries the endpoint, bucket, keys, region,
     * path-style, certificate and proxy settings from the prompt.
     */
    private void editS3Source(final S3JobSource s3Source, final Boolean isJsonOutput) {
        final S3LocationPrompt locationPrompt = new S3LocationPrompt(client, s3Source);
        while (locationPrompt.promptForLocation()) {
            final UpdateJobS3SourceRequest jobSource = new UpdateJobS3SourceRequest(locationPrompt.getName(), locationPrompt.getDescription(), locationPrompt.getEndpoint(),
                    locationPrompt.getBucket(), locationPrompt.getAccessKey(), locationPrompt.getSecretKey(), locationPrompt.getRegion(),
                    locationPrompt.isPathStyle(), locationPrompt.getCertificateName(), locationPrompt.getCertificate(), locationPrompt.isUseProxy());
            try {
                client.sendRequest("/api/job-sources/" + s3Source.getId(), jobSource.toJson(), response -> {
                    if (isJsonOutput == Boolean.TRUE) {
                        client.printJsonObject(response.toJsonObject());
                    } else {
                        client.print("Changes successfully applied");
                    }
                });
                return;
            } catch (ApiException ex) {
                client.print(ex.getMessage());
            }
        }
    }

    /**
     * Finds the source by name, then picks the request type from the source's stored type: LOCAL
     * and SMB are matched by name and every other type is handled as S3. Interactive editing runs
     * the matching edit method. JSON input is parsed into the matching update request and sent
     * once to /api/job-sources/<id>.
     */
    private void editSource(final CommandArgs parsedArgs) {
        final Boolean isJsonOutput = (Boolean) parsedArgs.getOrNull("--json-output");
        final String jsonInput = (String) parsedArgs.getOrNull("--json-input");
        final String name = (String) parsedArgs.get("--name");

        final FeJobSourceBase feSource = CliApi.findJobSource(client, name);
        if (feSource == null) {
            client.printLine("Job source '%s' not found", name);
        } else if (feSource.getType() == FeJobSourceType.LOCAL) {
            if (jsonInput == null) {
                editLocalSource((io.zalnetia.common.model.location.LocalJobSource) feSource, isJsonOutput);
            } else {
                try {
                    // The JSON path has no retry loop: a decode error prints a message, and
                    // ApiException is not caught in this method.
                    final UpdateJobLocalSourceRequest jobSource = new UpdateJobLocalSourceRequest(new JsonObject(jsonInput));
                    client.sendRequest("/api/job-sources/" + feSource.getId(), jobSource.toJson(), response -> {
                        if (isJsonOutput == Boolean.TRUE) {
                            client.printJsonObject(response.toJsonObject());
                        } else {
                            client.print("Changes successfully applied");
                        }
                    });
                } catch (DecodeException ex) {
                    client.printLine("Bad json format. See 'UpdateJobLocalSourceRequest' definition");
                }
            }
        } else if (feSource.getType() == FeJobSourceType.SMB) {
            if (jsonInput == null) {
                editSmbSource((io.zalnetia.common.model.location.SmbJobSource) feSource, isJsonOutput);
            } else {
                try {
                    final UpdateJobSmbSourceRequest jobSource = new UpdateJobSmbSourceRequest(new JsonObject(jsonInput));
                    client.sendRequest("/api/job-sources/" + feSource.getId(), jobSource.toJson(), response -> {
                        if (isJsonOutput == Boolean.TRUE) {
                            client.printJsonObject(response.toJsonObject());
                        } else {
                            client.print("Changes successfully applied");
                        }
                    });
                } catch (DecodeException ex) {
                    client.printLine("Bad json format. See 'UpdateJobSmbSourceRequest' definition");
                }
            }
        } else {
            // Every type other than LOCAL or SMB reaches this branch, and the cast expects an
            // S3JobSource.
            if (jsonInput == null) {
                editS3Source((io.zalnetia.common.model.location.S3JobSource) feSource, isJsonOutput);
            } else {
                try {
                    final UpdateJobS3SourceRequest jobSource = new UpdateJobS3SourceRequest(new JsonObject(jsonInput));
                    client.sendRequest("/api/job-sources/" + feSource.getId(), jobSource.toJson(), response -> {
                        if (isJsonOutput == Boolean.TRUE) {
                            client.printJsonObject(response.toJsonObject());
                        } else {
                            client.print("Changes successfully applied");
                        }
                    });
                } catch (DecodeException ex) {
                    client.printLine("Bad json format. See 'UpdateJobS3SourceRequest' definition");
                }
            }
        }

    }

    /**
     * Removes a source by name. Local sources are refused before any request is made; for other
     * types a request with no body goes to the source's id path, and the callback prints 'Source
     * removed'.
     */
    private void removeSource(final CommandArgs parsedArgs) {
        final String name = (String) parsedArgs.get("--name");

        final FeJobSourceBase feSource = CliApi.findJobSource(client, name);
        if (feSource == null) {
            client.printLine("Job source '%s' not found", name);
        } else if (feSource.getType() == FeJobSourceType.LOCAL) {
            client.printLine("Job local source cannot be removed");
        } else {
            client.sendRequest("/api/job-sources/" + feSource.getId(), response -> {
                client.print("Source removed");
                return;
            });
        }
    }

    @Override
    protected List<String> getHelpItems() {
        // Entries come in pairs, the command or option first and its description second, so any
        // addition must keep the pairing and order.
        final List<String> sink = new LinkedList<>();
        sink.add("exit"); sink.add("go back to on-prem menu");
        sink.add("quit"); sink.add("quit CLI");

        sink.add("create"); sink.add("create smb/s3 source configuration");
        sink.add("  --json-input <data>"); sink.add("use json data as input");
        sink.add("  --json-output"); sink.add("convert output to json");

        sink.add("edit"); sink.add("edit smb/s3 source configuration");
        sink.add("  --name <name>"); sink.add("source name (required)");
        sink.add("  --json-input <data>"); sink.add("use json data as input");
        sink.add("  --json-output"); sink.add("convert output to json");

        sink.add("list"); sink.add("list keystore content");
        sink.add("  --json-output"); sink.add("convert output to json");

        sink.add("remove"); sink.add("remove smb/s3 source configuration");
        sink.add("  --name <name>"); sink.add("source name (required)");

        sink.add("show"); sink.add("show smb/s3 configuration list");
        sink.add("  --name <name>"); sink.add("source name (required)");
        sink.add("  --json-output"); sink.add("convert output to json");

        return sink;
    }
}
