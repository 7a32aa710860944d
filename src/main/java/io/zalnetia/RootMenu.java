/*
 * Defines the top-level menu, whose name is empty and whose help text changes with the client's
 * state. Commands are resolved only by the base class navigation; any word it leaves unresolved is
 * reported as unknown and the root menu stays current.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.console.GroupType;

import java.util.LinkedList;
import java.util.List;

public class RootMenu extends ConsoleMenu {


  public RootMenu(CLIClient client) {
    super(client);
  }

  @Override
  public GroupType getGroupType() {
    return GroupType.ROOT;
  }

  @Override
  public String getName() {
    return "";
  }

  @Override
  public ConsoleMenu navigate(String[] line, int current) {
    // The root menu adds no commands of its own, so any menu the base class returns wins.
    ConsoleMenu subMenu = super.navigate(line, current);
    if (subMenu != null) {
      return subMenu;
    }

    String cmd = line[current].toLowerCase();
    client.printLine("Unknown command '%s'", cmd);
    return this;
  }

  @Override
  protected List<String> getHelpItems() {
    List<String> help = new LinkedList<>();
    if (client.isReady()) {
      help.add("quit");
      help.add("quit CLI");
      help.add("logout");
      help.add("user logout");
      help.add("lock-session");
      help.add("lock session");
      help.add("analytics");
      help.add("show analytics");
      help.add("app-version");
      help.add("storage agent version");
      help.add("browse-data");
      help.add("versioning and archive");
      help.add("data-synchronizer");
      help.add("data synchronizer management");
      help.add("on-prem");
      help.add("on-prem node configuration");
      // restart is listed only when the client is initialized as well as ready.
      if (client.isInitialized()) {
        help.add("restart");
        help.add("restart storage agent");
        help.add("  --force");
        help.add("force restart");
      }
      // Rollback
      help.add("rollback");
      help.add("disaster recovery");

      help.add("session");
      help.add("get session information");
      help.add("  --json-output");
      help.add("convert output to json");
      help.add("settings");
      help.add("settings edition");
      help.add("stop");
      help.add("stop storage agent");
      help.add("  --force");
      help.add("force stop");
      help.add("trash");
      help.add("trash management");
      help.add("volume");
      help.add("volume management");
    } else
      if (client.isVersionKnown() && client.isUpdatePending()) {
        help.add("quit");
        help.add("quit CLI");
        help.add("unlock-session");
        help.add("unlock session");
        help.add("session");
        help.add("get session information");
        help.add("stop");
        help.add("stop storage agent");
        help.add("  --force");
        help.add("force stop");
      } else {
        help.add("quit");
        help.add("quit CLI");
        help.add("app-version");
        help.add("storage agent version");
        help.add("login");
        help.add("user login");
        help.add("  --recovery-code");
        help.add("use 2FA recovery code");
        help.add("settings");
        help.add("settings edition");
        help.add("stop");
        help.add("stop storage agent");
      }
    return help;
  }
}
