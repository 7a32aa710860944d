/*
 * Routes the settings menu's words to four submenus. advanced is always available, while s3-api,
 * file-system and cache first require a ready client. Each route sets the LineInput group and then
 * does one of three things: it passes the rest of the line to a new submenu, returns that submenu
 * as the current menu in interactive mode, or runs it interactively and stays here.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.LineInput;

import java.util.LinkedList;
import java.util.List;

public class SettingsMenu extends ConsoleMenu {


  public SettingsMenu(CLIClient client) {
    super(client);
  }

  @Override
  public GroupType getGroupType() {
    return GroupType.SETTINGS;
  }

  @Override
  public String getName() {
    return joinPath("settings");
  }

  @Override
  public ConsoleMenu navigate(String[] line, int current) {
    ConsoleMenu subMenu = super.navigate(line, current);
    if (subMenu != null) {
      return subMenu;
    }

    String cmd = line[current].toLowerCase();
    // Counts the words left after the command; a line of length 3 with current at 1 leaves 1, so
    // the submenu continues at index 2.
    int remaining = line.length - current - 1;
    switch (cmd) {
      case "advanced":
        LineInput.setGroup(GroupType.ADVANCED);
        // With words remaining, the new submenu handles them itself and its navigate result
        // becomes the next menu.
        if (remaining > 0) {
          return new AdvancedSettingsMenu(client).navigate(line, current + 1);
        } else if (client.isInteractive()) {
          return new AdvancedSettingsMenu(client);
        } else {
          // Outside interactive mode, a bare submenu name starts an interactive session for it,
          // after which this menu is returned.
          client.runInteractive(new AdvancedSettingsMenu(client));
          return this;
        }
      case "s3-api":
        if (client.isReady()) {
          LineInput.setGroup(GroupType.S3_API);
          if (remaining > 0) {
            return new S3ApiMenu(client).navigate(line, current + 1);
          } else if (client.isInteractive()) {
            return new S3ApiMenu(client);
          } else {
            client.runInteractive(new S3ApiMenu(client));
            return this;
          }
        } else {
          // A client that is not ready leaves the group unchanged and falls through to return this
          // menu.
          client.printLine("You are not logged in. Please, run the 'login' command");
        }
        return this;
      case "file-system":
        if (client.isReady()) {
          LineInput.setGroup(GroupType.FILE_SYSTEM);
          if (remaining > 0) {
            return new FileSystemCommand(client).navigate(line, current + 1);
          } else if (client.isInteractive()) {
            return new FileSystemCommand(client);
          } else {
            client.runInteractive(new FileSystemCommand(client));
            return this;
          }
        } else {
          client.printLine("You are not logged in. Please, run the 'login' command");
        }
        return this;
      case "cache":
        if (client.isReady()) {
          LineInput.setGroup(GroupType.CACHE);
          if (remaining > 0) {
            return new CacheCommand(client).navigate(line, current + 1);
          } else if (client.isInteractive()) {
            return new CacheCommand(client);
          } else {
            client.runInteractive(new CacheCommand(client));
            return this;
          }
        } else {
          client.printLine("You are not logged in. Please, run the 'login' command");
        }
        return this;
    }
    // Reached only for a word that matches no case, since every case returns.
    client.printLine("Unknown command '%s'", cmd);
    return this;
  }


  @Override
  protected List<String> getHelpItems() {
    List<String> help = new LinkedList<>();
    if (client.isVersionKnown()) {
      help.add("exit");
      help.add("go back to main menu");
      help.add("quit");
      help.add("quit CLI");
      help.add("advanced");
      help.add("advanced settings");
      help.add("cache");
      help.add("cache disk management");
      help.add("file-system");
      help.add("file-system interface management");
      help.add("s3-api");
      help.add("S3 interface management");
    } else {
      help.add("exit");
      help.add("go back to main menu");
      help.add("quit");
      help.add("quit CLI");
      help.add("advanced");
      help.add("advanced settings");
    }
    return help;
  }
}
