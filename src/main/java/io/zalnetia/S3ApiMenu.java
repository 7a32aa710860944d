/*
 * Manages the S3 interface settings. show reads the current configuration, enable and disable send
 * a patch that carries only the enabled flag, and edit builds a patch either from a --json-input
 * string or from an interactive wizard seeded with the current settings. Every change goes to the
 * same interfaces endpoint, and the reply is printed either as raw JSON or as a description that
 * uses the volume list fetched beforehand. navigate defers to the base class before dispatching.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceConfig;
import io.zalnetia.common.model.interfaceSettings.FeInterfaceConfigPatch;
import io.zalnetia.common.model.volume.Volume;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.util.LinkedList;
import java.util.List;

public class S3ApiMenu extends ConsoleMenu {

  public S3ApiMenu(CLIClient client) {
    super(client);
  }

  @Override
  public GroupType getGroupType() {
    return GroupType.S3_API;
  }

  @Override
  public String getName() {
    return joinPath("settings", "s3-api");
  }

  @Override
  public ConsoleMenu navigate(String[] line, int current) {
    ConsoleMenu subMenu = super.navigate(line, current);
    if (subMenu != null) {
      return subMenu;
    }

    String cmd = line[current].toLowerCase();
    CommandArgs args = CommandArgs.parse(line, current + 1);
    switch (cmd) {
      case "show":
        args.validate("--json-output", ParamType.BOOLEAN_TYPE);
        showInterfaceSettings(args);
        break;
      case "enable":
        // enable and disable accept no options, so validate is called with none.
        args.validate();
        setInterfaceEnabled(true);
        break;
      case "disable":
        args.validate();
        setInterfaceEnabled(false);
        break;
      case "edit":
        args.validate("--json-input", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
        editInterfaceSettings(args);
        break;
      default:
        client.printLine("Unknown command '%s'", cmd);
        break;
    }
    return this;
  }


  private void showInterfaceSettings(CommandArgs args) {
    Boolean json = (Boolean) args.getOrNull("--json-output");

    // The volume list is fetched before the request so that the text description can refer to
    // volumes.
    List<Volume> volumeList = CliApi.listVolumes(client);

    // The null body is cast to List to pick the matching sendRequest overload.
    client.sendRequest("/api/interfaces/s3", (List) null, msg -> {
      if (json == Boolean.TRUE) {
        client.printJsonObject(msg.toJsonObject());
      } else {
        FeInterfaceConfig settings = new FeInterfaceConfig(msg.toJsonObject());
        client.print(settings.describe(volumeList));
      }
    });
  }


  private void setInterfaceEnabled(boolean enabled) {
    // enabled is the only value supplied, and the printed reply is chosen from that same flag
    // rather than from the server response.
    FeInterfaceConfigPatch patch = new FeInterfaceConfigPatch(enabled, null, null, null);
    client.sendRequest("/api/interfaces/s3", patch.toJson(), msg -> client.print(enabled ? "Interface is now up" : "Interface is now down"));
  }


  private void applyBuiltSettings(Boolean json, List<Volume> volumeList) {

    FeInterfaceConfig localInterfaceSettings = CliApi.getS3InterfaceSettings(client);
    // A null result ends the edit without prompting or sending anything.
    if (localInterfaceSettings == null) {
      return;
    }

    InterfaceSettingsWizard wizard = new InterfaceSettingsWizard(client, localInterfaceSettings, volumeList);
    final FeInterfaceConfigPatch interfacePatch = wizard.promptInterfaceSettings();
    // A null patch from the wizard means no request is sent.
    if (interfacePatch != null) {
      client.sendRequest("/api/interfaces/s3", interfacePatch.toJson(), msg -> {
        if (json == Boolean.TRUE) {
          client.printJsonObject(msg.toJsonObject());
        } else {
          FeInterfaceConfig newSettings = new FeInterfaceConfig(msg.toJsonObject());
          client.print(newSettings.describe(volumeList));
        }
      });
    }
  }

  private void editInterfaceSettings(CommandArgs args) {
    String settings = (String) args.getOrNull("--json-input");
    Boolean json = (Boolean) args.getOrNull("--json-output");

    List<Volume> volumeList = CliApi.listVolumes(client);

    // Without --json-input the interactive wizard builds the patch; otherwise the string itself is
    // parsed as the patch.
    if (settings == null) {
      applyBuiltSettings(json, volumeList);
    } else {
      try {
        // The patch form: scope {"type":"bucket","port":N} or {"type":"endpoint","ports":[{"volumeId","port"}]};
        // fields left out stay unchanged.
        FeInterfaceConfigPatch fsSettings = new FeInterfaceConfigPatch(new JsonObject(settings));
        client.sendRequest("/api/interfaces/s3", fsSettings.toJson(), msg -> {
          if (json == Boolean.TRUE) {
            client.printJsonObject(msg.toJsonObject());
          } else {
            FeInterfaceConfig lastSettings = new FeInterfaceConfig(msg.toJsonObject());
            client.print(lastSettings.describe(volumeList));
          }
        });
      } catch (DecodeException e) {
        client.printLine("Bad json format. See 'S3InterfaceSetting' definition");
      }
    }
  }

  @Override
  protected List<String> getHelpItems() {
    List<String> help = new LinkedList<>();
    help.add("exit");
    help.add("go back to settings menu");
    help.add("quit");
    help.add("quit CLI");
    help.add("disable");
    help.add("disable S3 interface");
    help.add("edit");
    help.add("edit S3 volume scope, ssl, ports");
    help.add("  --json-input <data>");
    help.add("use json data as input");
    help.add("  --json-output");
    help.add("convert output to json");
    help.add("enable");
    help.add("enable S3 interface");
    help.add("exit");
    help.add("go back to settings menu");
    help.add("show");
    help.add("show S3 volume scope, ssl, ports");
    help.add("  --json-output");
    help.add("convert output to json");
    return help;
  }

}
