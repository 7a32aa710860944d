/*
 * Implements the on-prem node menu: navigate hands 'certificates' to a CertificateCommand submenu
 * and parses and checks options for the other commands before calling one private handler.
 * Handlers find a private node by name through CliApi and read or update it through
 * /api/private-nodes. An interactive edit runs a node-specific prompt, posts the config to a
 * verify endpoint and prints each returned warning. It applies the config only when there are no
 * warnings or the user confirms; JSON edits apply directly with no verification. The usage command
 * searches every volume's node list to show where a node is used.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.FeOnPremNode;
import io.zalnetia.common.model.FeOnPremNodeProtocol;
import io.zalnetia.common.model.privateNode.FePrivateNode;
import io.zalnetia.common.model.privateNode.FePrivateNodeState;
import io.zalnetia.common.model.privateNode.PrivateNodeError;
import io.zalnetia.common.model.privateNode.S3Config;
import io.zalnetia.common.model.privateNode.S3PrivateNode;
import io.zalnetia.common.model.privateNode.SmbConfig;
import io.zalnetia.common.model.privateNode.SmbPrivateNode;
import io.zalnetia.common.model.volume.FeVolumeNodeType;
import io.zalnetia.common.model.volume.Volume;
import io.zalnetia.common.model.volume.VolumeNode;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

public class OnPremCommand extends ConsoleMenu {

    public OnPremCommand(final CLIClient client) {
        super(client);
    }

    @Override
    public GroupType getGroupType() {
        return GroupType.ON_PREM;
    }

    @Override
    public String getName() {
        return joinPath("on-prem");
    }

    @Override
    public ConsoleMenu navigate(final String[] tokens, final int start) {
        // A submenu found by the base class takes priority over the commands below.
        final ConsoleMenu submenu = super.navigate(tokens, start);
        if (submenu != null) {
            return submenu;
        }

        // Lowercased so matching ignores case; newStart points past the command word, and
        // remainingTokens counts the tokens that follow it.
        final String command = tokens[start].toLowerCase();
        final int newStart = start + 1;
        final int remainingTokens = tokens.length - newStart;
        CommandArgs parsedArgs;

        switch (command) {
            case "certificates":
                // The input group is switched before the certificate menu runs, whichever of the
                // three paths follows.
                LineInput.setGroup(GroupType.CERTIFICATES);
                // Extra tokens go straight to a new CertificateCommand, so 'certificates list'
                // runs list there. With none, an interactive client gets the new menu back as its
                // current menu, while a non-interactive client runs it to completion and this menu
                // stays current.
                if (remainingTokens > 0) {
                    return new CertificateCommand(client).navigate(tokens, newStart);
                } else if (client.isInteractive()) {
                    return new CertificateCommand(client);
                } else {
                    client.runInteractive(new CertificateCommand(client));
                    return this;
                }
            case "edit":
                // Each command parses its own arguments, which leaves the certificates branch with
                // the raw tokens.
                parsedArgs = CommandArgs.parse(tokens, newStart);
                parsedArgs.validate("--name", ParamType.STRING_TYPE, "--json-input", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
                editNode(parsedArgs);
                return this;
            case "list":
                parsedArgs = CommandArgs.parse(tokens, newStart);
                parsedArgs.validate("--json-output", ParamType.BOOLEAN_TYPE);
                listNodes(parsedArgs);
                return this;
            case "show":
                parsedArgs = CommandArgs.parse(tokens, newStart);
                parsedArgs.validate("--name", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
                showNode(parsedArgs);
                return this;
            case "usage":
                parsedArgs = CommandArgs.parse(tokens, newStart);
                parsedArgs.validate("--name", ParamType.STRING_TYPE);
                showNodeUsage(parsedArgs);
                return this;
            default:
                client.printLine("Unknown command '%s'", command);
                return this;
        }
    }

    private void listNodes(final CommandArgs parsedArgs) {
        final Boolean isJsonOutput = (Boolean) parsedArgs.getOrNull("--json-output");
        if (isJsonOutput == Boolean.TRUE) {
            // JSON mode prints the server's array as it comes; text mode builds a three-column
            // table filled by each node's appendTo.
            client.sendRequest("/api/private-nodes", (List) null, response -> client.printJsonArray(response.toJsonArray()));
        } else {
            final List<FePrivateNode> privateNodes = CliApi.listPrivateNodes(client);
            if (privateNodes.isEmpty()) {
                client.print("No on-prem nodes found", new Object[0]);
            } else {
                final TextTable table = new TextTable(3);
                table.addCell("Name").addCell("Protocol").addCell("State").endRow();
                privateNodes.forEach(session -> session.appendTo(table));
                client.print(table.toString(), new Object[0]);
            }
        }
    }

    private void showNode(final CommandArgs parsedArgs) {
        final Boolean isJsonOutput = (Boolean) parsedArgs.getOrNull("--json-output");
        final String privateNodeName = (String) parsedArgs.get("--name");

        final FePrivateNode privateNode = CliApi.findPrivateNode(client, privateNodeName);
        if (privateNode == null) {
            client.printLine("On-prem node '%s' not found", privateNodeName);
        } else if (isJsonOutput == Boolean.TRUE) {
            client.printJsonObject(privateNode.toJson());
        } else if (privateNode.getState() != FePrivateNodeState.PENDING) {
            client.print(privateNode.toString(), new Object[0]);
        } else {
            client.printLine("Node is not configured yet");
        }
    }

    /**
     * Lists each volume that has an ON_PREM node whose providerId equals this node's id, with that
     * node's address, the volume status and the entry's one-based position.
     */
    private void showNodeUsage(final CommandArgs parsedArgs) {
        final String nodeName = (String) parsedArgs.get("--name");

        final FePrivateNode privateNode = CliApi.findPrivateNode(client, nodeName);
        if (privateNode == null) {
            client.printLine("On-prem node '%s' not found", nodeName);
        } else {
            final List<Volume> volumeList = CliApi.listVolumes(client);
            final TextTable table = new TextTable(4);
            table.addCell("Volume name").addCell("Node path").addCell("Volume state").addCell("Provider index").endRow();
            for (Volume volume : volumeList) {
                // The stream yields an index in the volume's node list of a matching ON_PREM
                // entry, or -1 when the volume does not use this node.
                final int idx = IntStream.range(0, volume.getNodes().size())
                        .filter(i -> {
                            final VolumeNode volumeNode = volume.getNodes().get(i);
                            return volumeNode.getType() == FeVolumeNodeType.ON_PREM && volumeNode.getProviderId().equals(privateNode.getId());
                        })
                        .findAny().orElse(-1);
                // For example, a match at index 1 prints '2/4' in the last column.
                if (idx != -1) {
                    // The cast relies on ON_PREM entries being FeOnPremNode instances; a null
                    // address prints 'none'.
                    final FeOnPremNode onPremNode = (FeOnPremNode) volume.getNodes().get(idx);
                    final String displayAddress = onPremNode.getAddress();
                    table.addCell(volume.getName()).addCell(displayAddress != null ? displayAddress : "none")
                            .addCell(volume.describeStatus()).addCell((idx + 1) + "/4");
                }
            }
            // Rows are added only for matched volumes, and the table's isRowSeparator state
            // decides between the empty-usage message and printing the table.
            if (table.isRowSeparator()) {
                client.print("No usage found", new Object[0]);
            } else {
                client.print(table.toString(), new Object[0]);
            }
        }
    }

    /**
     * Prompts for a new S3 config starting from the node; a null config means the prompt was left,
     * and nothing is sent.
     */
    private void verifyAndApplyS3Node(final S3PrivateNode privateNode, final Boolean isJsonOutput) {
        final PrivateS3NodePrompt privateNodePrompt = new PrivateS3NodePrompt(client, privateNode);
        final S3Config config = privateNodePrompt.promptForNode();
        if (config != null) {
            // Apply only when verification reports no warnings or the user confirms them
            final AtomicBoolean valid = new AtomicBoolean(false);
            client.sendRequest("/api/private-nodes/" + privateNode.getId() + "/verify", config.toJson(), response -> {
                // Each array entry is a JSON object wrapped as a PrivateNodeError, and all of them
                // are printed as warnings before the user is asked.
                final List<PrivateNodeError> errors = response.toJsonArray().stream()
                        .map(entry -> new PrivateNodeError((JsonObject) entry))
                        .toList();
                errors.forEach(error -> client.print("Warning: " + error.getMessage()));
                if (errors.isEmpty()) {
                    valid.set(true);
                    return;
                }
                // The prompt defaults to false, and a null answer leaves valid false, so no
                // changes are applied.
                final Boolean confirm = LineInput.confirm("Confirm private node changes", false);
                if (confirm != null) {
                    valid.set(confirm);
                }
            });
            if (valid.get()) {
                client.sendRequest("/api/private-nodes/" + privateNode.getId(), config.toJson(), response -> {
                    if (isJsonOutput == Boolean.TRUE) {
                        client.printJsonObject(response.toJsonObject());
                    } else {
                        client.print("Changes successfully applied");
                    }
                    return;
                });
            }
        }
    }

    /**
     * SMB counterpart of verifyAndApplyS3Node, with the same order: verify, warn, confirm, apply.
     */
    private void verifyAndApplySmbNode(final SmbPrivateNode privateNode, final Boolean isJsonOutput) {
        final PrivateSmbNodePrompt privateNodePrompt = new PrivateSmbNodePrompt(client, privateNode);
        final SmbConfig config = privateNodePrompt.promptForNode();
        if (config != null) {
            // Apply only when verification reports no warnings or the user confirms them
            final AtomicBoolean valid = new AtomicBoolean(false);
            client.sendRequest("/api/private-nodes/" + privateNode.getId() + "/verify", config.toJson(), response -> {
                final List<PrivateNodeError> errors = response.toJsonArray().stream()
                        .map(entry -> new PrivateNodeError((JsonObject) entry))
                        .toList();
                errors.forEach(error -> client.print("Warning: " + error.getMessage()));
                if (errors.isEmpty()) {
                    valid.set(true);
                    return;
                }
                final Boolean confirm = LineInput.confirm("Confirm private node changes", false);
                if (confirm != null) {
                    valid.set(confirm);
                }
            });
            if (valid.get()) {
                client.sendRequest("/api/private-nodes/" + privateNode.getId(), config.toJson(), response -> {
                    if (isJsonOutput == Boolean.TRUE) {
                        client.printJsonObject(response.toJsonObject());
                    } else {
                        client.print("Changes successfully applied");
                    }
                });
            }
        }
    }

    /**
     * Any node whose protocol is not S3 is handled as SMB and cast to SmbPrivateNode. With
     * --json-input the parsed config goes straight to the node path, with neither the verify step
     * nor the confirmation of interactive mode.
     */
    private void editNode(final CommandArgs parsedArgs) {
        final Boolean isJsonOutput = (Boolean) parsedArgs.getOrNull("--json-output");
        final String jsonInput = (String) parsedArgs.getOrNull("--json-input");
        final String name = (String) parsedArgs.get("--name");

        final FePrivateNode feNode = CliApi.findPrivateNode(client, name);
        if (feNode == null) {
            client.printLine("On-prem node '%s' not found", name);
        } else if (feNode.getProtocol() == FeOnPremNodeProtocol.S3) {
            if (jsonInput == null) {
                verifyAndApplyS3Node((S3PrivateNode) feNode, isJsonOutput);
            } else {
                try {
                    final S3Config config = new S3Config(new JsonObject(jsonInput));
                    client.sendRequest("/api/private-nodes/" + feNode.getId(), config.toJson(), response -> {
                        if (isJsonOutput == Boolean.TRUE) {
                            client.printJsonObject(response.toJsonObject());
                        } else {
                            client.print("Changes successfully applied");
                        }
                    });
                } catch (DecodeException ex) {
                    // Only malformed JSON is caught, and the message names the request definition
                    // to follow.
                    client.printLine("Bad json format. See 'UpdatePrivateNodeS3Request' definition");
                }
            }
        } else {
            if (jsonInput == null) {
                verifyAndApplySmbNode((SmbPrivateNode) feNode, isJsonOutput);
            } else {
                try {
                    final SmbConfig config = new SmbConfig(new JsonObject(jsonInput));
                    client.sendRequest("/api/private-nodes/" + feNode.getId(), config.toJson(), response -> {
                        if (isJsonOutput == Boolean.TRUE) {
                            client.printJsonObject(response.toJsonObject());
                        } else {
                            client.print("Changes successfully applied");
                        }
                    });
                } catch (DecodeException ex) {
                    client.printLine("Bad json format. See 'UpdatePrivateNodeSMBRequest' definition");
                }
            }
        }
    }

    @Override
    protected List<String> getHelpItems() {
        // Each description follows its command or option, so the list must stay in name,
        // description pairs.
        final List<String> sink = new LinkedList<>();
        sink.add("exit"); sink.add("go back to main menu");
        sink.add("quit"); sink.add("quit CLI");

        sink.add("certificates"); sink.add("manage self-signed certificates");

        sink.add("edit"); sink.add("edit on-prem configuration");
        sink.add("  --name <name>"); sink.add("node name (required)");
        sink.add("  --json-input <data>"); sink.add("use json data as input");
        sink.add("  --json-output"); sink.add("convert output to json");

        sink.add("list"); sink.add("show on-prem node list");
        sink.add("  --json-output"); sink.add("convert output to json");

        sink.add("show"); sink.add("show on-prem node details");
        sink.add("  --name <name>"); sink.add("node name (required)");
        sink.add("  --json-output"); sink.add("convert output to json");

        sink.add("usage"); sink.add("show on-prem usage in volumes");
        sink.add("  --name <name>"); sink.add("node name (required)");
        return sink;
    }
}
