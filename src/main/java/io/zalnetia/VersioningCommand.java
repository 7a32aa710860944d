/*
 * Console menu for file versions, reached as browse-data/versioning. navigate lowercases the
 * subcommand, parses the remaining arguments into CommandArgs, checks them against the flags that
 * subcommand accepts, and hands off to one private handler. Handlers either read through CliApi or
 * send a JSON request to a live-objects endpoint and print the reply as tables or JSON. Permanent
 * deletions take two steps: the first request's reply becomes ErrorDetails for a two-factor
 * prompt, and the resulting operation is sent to /api/2fa/operation-execute. The history, progress
 * and abort commands deal only with the delete-all-trash-versions action.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.object.ObjectLink;
import io.zalnetia.common.model.object.ObjectVersions;
import io.zalnetia.common.model.object.StoredObject;
import io.zalnetia.common.model.object.TrashEntry;
import io.zalnetia.common.model.object.VersionRef;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.model.userActions.progress.UserActionProgress;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each subcommand is stateless: handlers read their flags, make their calls and print, so the menu
 * keeps nothing between commands.
 */
public class VersioningCommand extends ConsoleMenu {

  public VersioningCommand(CLIClient client) {
    super(client);
  }

  @Override
  public GroupType getGroupType() {
    return GroupType.VERSIONING;
  }

  @Override
  public String getName() {
    // The name is the menu's place in the command tree, joined from the browse-data parent and
    // this menu.
    return joinPath("browse-data", "versioning");
  }

  @Override
  public ConsoleMenu navigate(String[] args, int i) {
    // The parent menu gets the first chance at args[i]. A non-null result means it handled the
    // word, and that menu is returned instead of this one.
    ConsoleMenu menu = super.navigate(args, i);
    if(menu != null)
      return menu;

    // Lowercasing lets "Show" and "SHOW" match the cases below. Flags are parsed from the next
    // position on, so the subcommand word is not read as an argument.
    String cmd = args[i].toLowerCase();
    CommandArgs commandArgs = CommandArgs.parse(args, i + 1);
    switch (cmd) {
      case "show":
        // Each validate call lists the flag names and types this subcommand accepts. The lists
        // differ per case, so adding a flag to a handler also means adding it here.
        commandArgs.validate("--path", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
        showVersions(commandArgs);
        break;
      case "set":
        commandArgs.validate("--path", ParamType.STRING_TYPE, "--version", ParamType.INTEGER_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
        setDefaultVersion(commandArgs);
        break;
      case "trash-versions":
        commandArgs.validate("--path", ParamType.STRING_TYPE, "--versions", ParamType.INTEGER_LIST_TYPE);
        trashVersions(commandArgs);
        break;
      case "delete-all-trash-versions":
        commandArgs.validate("--path", ParamType.STRING_TYPE, "--recovery-code", ParamType.BOOLEAN_TYPE);
        deleteAllTrashVersions(commandArgs);
        break;
      case "history":
        commandArgs.validate("--action-id", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
        showHistory(commandArgs);
        break;
      case "progress":
        commandArgs.validate("--path", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
        showProgress(commandArgs);
        break;
      case "abort":
        commandArgs.validate("--path", ParamType.STRING_TYPE, "--delete-all-trash-versions", ParamType.BOOLEAN_TYPE);
        abortAction(commandArgs);
        break;
      case "delete-trash-versions":
        commandArgs.validate("--path", ParamType.STRING_TYPE, "--versions", ParamType.INTEGER_LIST_TYPE, "--recovery-code", ParamType.BOOLEAN_TYPE);
        deleteTrashVersions(commandArgs);
        break;
      default:
        client.printLine("Unknown command '%s'", cmd);
    }
    // Returning this keeps the user in the versioning menu after every subcommand, including an
    // unknown one.
    return this;
  }

  private void showVersions(CommandArgs commandArgs) {
    final String path = CliPrompts.normalizePath(commandArgs.get("--path"));
    // getOrNull returns null when the flag is absent. Because the check is == Boolean.TRUE, both
    // null and false lead to table output.
    Boolean jsonOutput = commandArgs.getOrNull("--json-output");
    StoredObject obj = CliApi.getLiveObjectInfo(client, path);
    // Versions are only listed for files. Any other object type gets a message and nothing is
    // printed.
    if (!obj.getType().isFile()) {
      client.printLine("Only applicable for files");
      return;
    }
    printVersions(obj.getFileVersions(), jsonOutput);
  }

  /**
   * Shared by show and set, so both commands print the same layout. Each entry goes to exactly one
   * of the two groups.
   */
  private void printVersions(List<TrashEntry> entries, Boolean jsonOutput) {
    if (jsonOutput == Boolean.TRUE) {
      JsonArray versions = new JsonArray();
      JsonArray trashedVersions = new JsonArray();
      entries.forEach(entry -> {
        // A dtime of 0 marks a live version, and any other value marks a trashed one. For example,
        // entries with dtime 0, 0 and a nonzero time give two live versions and one trashed
        // version.
        if (entry.getDtime() == 0) {
          versions.add(entry.toJsonObject()); // Live version
        } else {
          trashedVersions.add(entry.toJsonObject()); // Trashed version
        }
      });

      client.printJsonObject(new JsonObject()
          .put("versions", versions)
          .put("trash-versions", trashedVersions));
      return;
    }

    // Both tables are built with five columns, matching the five header cells added before endRow.
    TextTable versionsTable = new TextTable(5);
    versionsTable.addCell("Id").addCell("Size").addCell("Last update at")
        .addCell("Is current").addCell("User email").endRow();

    TextTable trashTable = new TextTable(5);
    trashTable.addCell("Id").addCell("Size").addCell("Deleted on")
        .addCell("Expires in").addCell("User email").endRow();

    entries.forEach(entry -> {
        if (entry.getDtime() == 0) {
          entry.writeTableRow(versionsTable); // Live version
        } else {
          entry.writeTableRowWithExpiry(trashTable); // Trashed version
        }
    });

    // Both sections are printed even when one group is empty, so the output always has a Versions
    // and a Trash versions heading.
    client.print("Versions:\n" + versionsTable);
    client.print("Trash versions:\n" + trashTable);
  }

  private void setDefaultVersion(CommandArgs commandArgs) {
    final String path = CliPrompts.normalizePath(commandArgs.get("--path"));
    final int version = commandArgs.get("--version");
    Boolean jsonOutput = commandArgs.getOrNull("--json-output");
    VersionRef ref =  new VersionRef(path, version);
    // The reply carries the file's version list after the change. It is rebuilt into TrashEntry
    // objects and printed the same way as show, so the user sees the new current version straight
    // away.
    client.sendMessage("/api/live-objects/set-file-default-version", ref.toJsonObject(), m -> {
      List<TrashEntry> versions = new LinkedList<>();
      // Each element of fileVersions is cast to JsonObject, so the reply array must hold objects.
      m.toJsonObject().getJsonArray("fileVersions").stream().map(o -> new TrashEntry((JsonObject) o)).forEach(versions::add);
      printVersions(versions, jsonOutput);
    });
  }

  /**
   * With no --action-id, all finished delete-all-trash-versions actions are listed. With an id,
   * only that one finished action is shown in detail.
   */
  private void showHistory(CommandArgs commandArgs) {
    final String actionId = commandArgs.getOrNull("--action-id");
    Boolean jsonOutput = commandArgs.getOrNull("--json-output");
    if (actionId == null) {
      List<UserActionProgress> progresses = CliApi.listFinishedProgresses(client, FeUserActionProgressType.DELETE_ALL_TRASH_VERSIONS);
      if (jsonOutput == Boolean.TRUE) {
        JsonArray arr = new JsonArray();
        progresses.forEach(progress -> arr.add(progress.toJson()));
        client.printJsonArray(arr);
      } else {
        TextTable table = new TextTable(5);
        table.addCell("Action id").addCell("Path").addCell("Started at")
            .addCell("Finished at").addCell("State").endRow();
        progresses.forEach(progress -> progress.appendDetails(table));
        // isRowSeparator is the test for an empty result here; when it holds, "No action found" is
        // printed instead of the table.
        if (table.isRowSeparator())
          client.print("No action found");
        else
          client.print("%s", table.toString());
      }
    } else {
      UserActionProgress progress = CliApi.getFinishedProgress(client, actionId);
      if (jsonOutput == Boolean.TRUE) {
        client.printJsonObject(progress.toJson());
      } else {
        client.print("%s", progress.toString());
      }
    }
  }

  /**
   * Mirrors showHistory but for active actions. Without --path it lists every active
   * delete-all-trash-versions action; with a path it shows the latest one for that path.
   */
  private void showProgress(CommandArgs commandArgs) {
    String path = commandArgs.getOrNull("--path");
    Boolean jsonOutput = commandArgs.getOrNull("--json-output");
    if (path == null) {
      List<UserActionProgress> progresses = CliApi.listActiveProgresses(client, FeUserActionProgressType.DELETE_ALL_TRASH_VERSIONS);
      if (jsonOutput == Boolean.TRUE) {
        JsonArray arr = new JsonArray();
        progresses.forEach(progress -> arr.add(progress.toJson()));
        client.printJsonArray(arr);
      } else {
        TextTable table = new TextTable(4);
        table.addCell("Type").addCell("Path").addCell("Start time").addCell("State").endRow();
        progresses.forEach(progress -> progress.appendBasicInfo(table));
        if (table.isRowSeparator())
          client.print("No action found");
        else
          client.print("%s", table.toString());
      }
    } else {
      // The path is normalized only here, because a null path must stay null to pick the list
      // branch above.
      path = CliPrompts.normalizePath(path);
      UserActionProgress progress = CliApi.getLatestProgress(client, FeUserActionProgressType.DELETE_ALL_TRASH_VERSIONS, path);
      if (jsonOutput == Boolean.TRUE) {
        client.printJsonObject(progress.toJson());
      } else {
        client.print("%s", progress.toString());
      }
    }
  }

  private void abortAction(CommandArgs commandArgs) {
    String path = CliPrompts.normalizePath(commandArgs.get("--path"));
    // Only one kind of action can be aborted, so its flag is required. Without it, nothing is sent
    // and the user is told which filter to add.
    Boolean stopAllVersioning = commandArgs.getOrNull("--delete-all-trash-versions");
    if (stopAllVersioning == Boolean.TRUE) {
      ObjectLink req = new ObjectLink(path);
      client.sendMessage("/api/live-objects/delete-all-trashed-versions-abort", req.toJsonObject(),
          m -> client.print("The delete all trashed versions action was successfully aborted."));
    } else {
      client.printLine("One filter is required (--delete-all-trash-versions)");
    }
  }

  /**
   * Moves the given live versions into trash in a single request, without any two-factor step.
   */
  private void trashVersions(CommandArgs commandArgs) {
    final String path = CliPrompts.normalizePath(commandArgs.get("--path"));
    List<Integer> versionIds = commandArgs.get("--versions");
    // The path and the id list go together in one ObjectVersions body. For example, --versions 3 5
    // asks for versions 3 and 5 of that file.
    ObjectVersions versions = new ObjectVersions(path, versionIds);
    client.sendMessage("/api/live-objects/delete-live-versions", versions.toJson(),
        m -> client.print("Versions sent to trash."));
  }

  private void deleteAllTrashVersions(CommandArgs commandArgs) {
    final String path = CliPrompts.normalizePath(commandArgs.get("--path"));
    Boolean useRecoveryKey = commandArgs.getOrNull("--recovery-code");
    ObjectLink req = new ObjectLink(path);
    // The reply lambda cannot assign a local variable, so the AtomicReference carries the reply's
    // ErrorDetails out to the prompt below.
    AtomicReference<ErrorDetails> ref = new AtomicReference<>();
    client.sendMessage("/api/live-objects/delete-all-trashed-versions", req.toJsonObject(), m -> {
      ref.set(new ErrorDetails(m.toJsonObject()));
    });
    // Prompt again until the 2FA step passes or fails with a known error code
    for (boolean repeat = true; repeat; ) {
      try {
        // The stored reply details drive the two-factor prompt. The second argument is true only
        // when --recovery-code was given as true.
        TwoFactorOperation operation = CliApi.promptTwoFactor(client, ref.get(), useRecoveryKey == Boolean.TRUE);
        // A null operation sends nothing, and the loop still ends because repeat is cleared below.
        if (operation != null) {
          client.sendMessage("/api/2fa/operation-execute", operation.toJson(), m -> {
            client.print("Starting to delete all trashed versions in background. " +
                "It may take up to one hour to update volume usage after the versions are deleted.");
          });
        }
        repeat = false;
      } catch (ApiException e) {
        // A code that ErrorCode recognises ends the loop by rethrowing. An unrecognised code
        // prints the message and prompts again, so a mistyped code gives the user another try.
        if (ErrorCode.fromValue(e.getErrorCode()) != null) {
          throw e;
        }
        client.print(e.getMessage());
      }
    }
  }

  /**
   * Same two-step flow as deleteAllTrashVersions, but for chosen trashed version ids. The first
   * request also carries the version list.
   */
  private void deleteTrashVersions(CommandArgs commandArgs) {
    final String path = CliPrompts.normalizePath(commandArgs.get("--path"));
    List<Integer> versionIds = commandArgs.get("--versions");
    Boolean useRecoveryKey = commandArgs.getOrNull("--recovery-code");
    ObjectVersions versions = new ObjectVersions(path, versionIds);
    // Holds the first reply's ErrorDetails for the prompt, for the same lambda reason as in
    // deleteAllTrashVersions.
    AtomicReference<ErrorDetails> ref = new AtomicReference<>();
    client.sendMessage("/api/live-objects/delete-trashed-versions", versions.toJson(), m -> {
      ref.set(new ErrorDetails(m.toJsonObject()));
    });
    // Prompt again until the 2FA step passes or fails with a known error code
    for (boolean repeat = true; repeat; ) {
      try {
        TwoFactorOperation operation = CliApi.promptTwoFactor(client, ref.get(), useRecoveryKey == Boolean.TRUE);
        if (operation != null) {
          client.sendMessage("/api/2fa/operation-execute", operation.toJson(), m -> {
            client.print("Versions successfully deleted. It may take up to one hour to update volume usage.");
          });
        }
        // Reached only when the prompt returns without an exception, whether or not an operation
        // was executed.
        repeat = false;
      } catch (ApiException e) {
        // Same rule as the other deletion: a recognised ErrorCode rethrows and ends the command,
        // and anything else prints and asks again.
        if (ErrorCode.fromValue(e.getErrorCode()) != null) {
          throw e;
        }
        client.print(e.getMessage());
      }
    }
  }

  @Override
  protected List<String> getHelpItems() {
    // Entries come in pairs, a command or indented flag followed by its description, so adding one
    // line without its partner shifts every pair after it.
    List<String> list = new LinkedList<>();
    list.add("exit");
    list.add("go back to rollback menu");
    list.add("quit");
    list.add("quit CLI");
    list.add("set");
    list.add("set current object version");
    list.add("  --path <path>");
    list.add("absolute object path (required)");
    list.add("  --version <version-id>");
    list.add("version id from history");
    list.add("  --json-output");
    list.add("convert output to json");
    list.add("show");
    list.add("show object version history");
    list.add("  --path <path>");
    list.add("absolute object path (required)");
    list.add("  --json-output");
    list.add("convert output to json");
    list.add("history");
    list.add("show delete all trash versions action history");
    list.add("  --action-id <action-id>");
    list.add("action id for more details");
    list.add("  --json-output");
    list.add("convert output to json");
    list.add("progress");
    list.add("show delete all trash versions action progress");
    list.add("  --path <path>");
    list.add("absolute object path for more details");
    list.add("  --json-output");
    list.add("convert output to json");
    list.add("abort");
    list.add("abort a versioning action in progress");
    list.add("  --path <path>");
    list.add("absolute object path (required)");
    list.add("  --delete-all-trash-versions");
    list.add("abort delete all trashed versions action");
    list.add("trash-versions");
    list.add("send versions to trash (requires trash versioning)");
    list.add("  --path <path>");
    list.add("absolute object path (required)");
    list.add("  --versions <version-id1> <version-id2> ...");
    list.add("live version ids to trash (required)");
    list.add("delete-all-trash-versions");
    list.add("permanently delete all trashed versions (requires trash versioning and 2FA)");
    list.add("  --path <path>");
    list.add("absolute object path (required)");
    list.add("  --recovery-code");
    list.add("use 2FA recovery code");
    list.add("delete-trash-versions");
    list.add("permanently delete trashed versions (requires trash versioning and 2FA)");
    list.add("  --path <path>");
    list.add("absolute object path (required)");
    list.add("  --versions <version-id1> <version-id2> ...");
    list.add("trashed version ids to delete (required)");
    list.add("  --recovery-code");
    list.add("use 2FA recovery code");
    return list;
  }
}
