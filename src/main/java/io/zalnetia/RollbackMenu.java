/*
 * Handles the rollback menu's three commands. apply asks for confirmation, posts a volume rollback
 * and then drives the two-factor step that starts it; show and list read rollback progress records
 * through CliApi. navigate first defers to the base class, then parses the remaining words into
 * CommandArgs, validates them against the options each command accepts and dispatches to one
 * private handler. Each handler prints through the shared client, and navigate returns this menu,
 * so the user stays here after every command.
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
import io.zalnetia.common.model.VolumeRollback;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.model.userActions.progress.RollbackVolumeProgress;
import io.zalnetia.common.model.userActions.progress.UserActionProgress;
import io.zalnetia.common.model.volume.Volume;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.core.json.JsonArray;

import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class RollbackMenu extends ConsoleMenu {


  public RollbackMenu(CLIClient client) {
    super(client);
  }

  @Override
  public GroupType getGroupType() {
    return GroupType.ROLLBACK;
  }

  @Override
  public String getName() {
    return joinPath("rollback");
  }

  @Override
  public ConsoleMenu navigate(String[] line, int current) {
    ConsoleMenu subMenu = super.navigate(line, current);
    if (subMenu != null) {
      return subMenu;
    }

    String cmd = line[current].toLowerCase();
    // Options start at the word after the command; for "apply --volume v1 --date X" with current
    // 0, parsing begins at index 1.
    CommandArgs args = CommandArgs.parse(line, current + 1);
    switch (cmd) {
      case "apply":
        // --volume and --date are read with get below, while --recovery-code is read with
        // getOrNull and may be absent.
        args.validate("--volume", ParamType.STRING_TYPE, "--date", ParamType.STRING_TYPE, "--recovery-code", ParamType.BOOLEAN_TYPE);
        applyRollback(args);
        break;
      case "show":
        args.validate("--rollback-id", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
        showRollback(args);
        break;
      case "list":
        args.validate("--json-output", ParamType.BOOLEAN_TYPE);
        listRollbacks(args);
        break;
      default:
        client.printLine("Unknown command '%s'", cmd);
        break;
    }
    return this;
  }

  private void applyRollback(CommandArgs args) {
    String volumeParam = (String) args.get("--volume");
    String dateParam = (String) args.get("--date");
    Boolean recoveryCode = (Boolean) args.getOrNull("--recovery-code");

    Volume volume = CliApi.findVolume(client, volumeParam);
    if (volume == null) {
      client.printLine("Volume '%s' not found", volumeParam);
      return;
    }
    // A zero-day trash retention stops the command here, before the date is parsed and before
    // anything is sent to the server.
    if (volume.getTrashConf().getDays() == 0) {
      client.printLine("Cannot perform rollback because the trash retain policy is disabled on this volume");
      return;
    }
    Instant date = Instant.ofEpochMilli(LocalTimeUtil.parseDateTime(dateParam).getEpochMillis());

    // Confirmation defaults to no, and anything but an explicit TRUE skips the request.
    Boolean ok = LineInput.confirm("Do you really want to perform this rollback", false);

    if (ok == Boolean.TRUE) {
      VolumeRollback data = new VolumeRollback(volume.getId(), date);

      AtomicReference<ErrorDetails> twoFactorRef = new AtomicReference<>();
      // The reply to the rollback post is wrapped as ErrorDetails and stored in twoFactorRef, from
      // which the two-factor prompt reads it.
      client.sendMessage("/api/rollbacks", data.toJson(), msg -> twoFactorRef.set(new ErrorDetails(msg.toJsonObject())));
      // repeat the 2FA prompt until it succeeds or fails with a known error code
      for (boolean repeat = true; repeat; ) {
        try {
          // A null operation means nothing is executed, yet the loop still ends.
          TwoFactorOperation twoFactor = CliApi.promptTwoFactor(client, twoFactorRef.get(), recoveryCode == Boolean.TRUE);
          if (twoFactor != null) {
            client.sendMessage("/api/2fa/operation-execute", twoFactor.toJson(), msg -> {
              client.print("Rollback started in background");
            });
          }
          repeat = false;
        } catch (ApiException e) {
          // Known error codes propagate to the caller, while an unrecognised code only prints its
          // message and the loop prompts again.
          if (ErrorCode.fromValue(e.getErrorCode()) != null) {
            throw e;
          }
          client.print(e.getMessage());
        }
      }
    }
  }

  private void showRollback(CommandArgs args) {
    String rollbackId = (String) args.get("--rollback-id");
    boolean json = (Boolean) args.getOrDefault("--json-output", Boolean.FALSE);

    // Only the latest progress record of the rollback type with this id is shown, and null means
    // no such record exists.
    UserActionProgress prog = CliApi.getLatestProgress(client, FeUserActionProgressType.ROLLBACK_VOLUME, rollbackId);

    if (prog == null) {
      client.print("Rollback id not found");
    } else if (json) {
      client.printJsonObject(prog.toJson());
    } else {
      client.print(prog.toString());
    }
  }

  private void listRollbacks(CommandArgs args) {
    boolean jsonOutput = (Boolean) args.getOrDefault("--json-output", Boolean.FALSE);
    List<UserActionProgress> progressList = CliApi.listAllProgresses(client, FeUserActionProgressType.ROLLBACK_VOLUME);

    // JSON output prints an array even when the list is empty, while text output reports that no
    // rollback was found.
    if (jsonOutput == Boolean.TRUE) {
      JsonArray jsonArray = new JsonArray();
      progressList.forEach(progress -> jsonArray.add(progress.toJson()));
      client.printJsonArray(jsonArray);
    } else if (progressList.isEmpty()) {
      client.print("No rollback found");
    } else {
      // Six columns match the six header cells, and each record is cast to RollbackVolumeProgress
      // to append its row, so the list is expected to hold only that type.
      TextTable textTable = new TextTable(6);
      textTable.addCell("Rollback id").addCell("Started at").addCell("Finished at").addCell("Volume").addCell("Rollback date").addCell("State").endRow();
      progressList.forEach(progress -> ((RollbackVolumeProgress) progress).appendRollbackDetails(textTable));
      client.print("%s", textTable.toString());
    }
  }


  @Override
  protected List<String> getHelpItems() {
    List<String> help = new LinkedList<>();
    help.add("exit");
    help.add("go back to main menu");
    help.add("quit");
    help.add("quit CLI");
    help.add("apply");
    help.add("apply rollback (Two-Factor Authentication required)");
    help.add("  --volume <name>");
    help.add("volume name");
    help.add("  --date <date>");
    help.add("rollback date");
    help.add("  --recovery-code");
    help.add("use 2FA recovery code");
    help.add("list");
    help.add("show rollback history");
    help.add("  --json-output");
    help.add("convert output to json");
    help.add("show");
    help.add("show rollback progress");
    help.add("  --rollback-id <rollback-id>");
    help.add("rollback id");
    help.add("  --json-output");
    help.add("convert output to json");
    return help;
  }
}
