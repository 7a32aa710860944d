/*
 * Implements the cache settings menu of the CLI. navigate lowercases the first word, parses the
 * rest into CommandArgs, validates the options that word accepts and runs one handler, then stays
 * in this menu. Handlers that act on one cache first resolve --url through CliApi.findCache and
 * print a not-found message instead of sending anything when it returns null; the found id is
 * URL-encoded into the /api/caches path of any request they send. Create, recover and edit-smb
 * take a --json-input body, or ask through a CacheLocationPrompt when it is absent. Where
 * --json-output is accepted and set, results print as JSON, otherwise as text or a TextTable.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.cache.CacheLocationInfo;
import io.zalnetia.common.model.cache.FeCache;
import io.zalnetia.common.model.cache.FeCacheSettings;
import io.zalnetia.common.model.cache.RecoveryReport;
import io.zalnetia.common.model.cache.RecoveryStatus;
import io.zalnetia.common.model.cache.ShareMountConfig;
import io.zalnetia.common.model.cache.StateChange;
import io.zalnetia.common.model.location.FeCacheLocationType;
import io.zalnetia.common.model.userActions.progress.CleanCacheProgress;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.util.ByteSizes;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CacheCommand extends ConsoleMenu {

  public CacheCommand(CLIClient client) {
    super(client);
  }

  @Override
  public GroupType getGroupType() {
    return GroupType.CACHE;
  }

  @Override
  public String getName() {
    return joinPath("settings", "cache");
  }

  @Override
  public ConsoleMenu navigate(String[] args, int start) {
    // The base menu gets the first chance at the word; a non-null result means it handled it, so
    // the cache commands below are tried only when it returns null.
    ConsoleMenu next = super.navigate(args, start);
    if (next != null) {
      return next;
    }
    // Lowercasing makes command words case-insensitive, so "LIST" and "list" both reach the same
    // case; options after the word are parsed separately from index start + 1.
    String name = args[start].toLowerCase();
    CommandArgs commandArgs = CommandArgs.parse(args, start + 1);
    switch (name) {
      case "list":
        commandArgs.validate("--json-output", ParamType.BOOLEAN_TYPE);
        listCaches(commandArgs);
        return this;
      case "show":
        commandArgs.validate("--url", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
        showCache(commandArgs);
        return this;
      case "clean":
        commandArgs.validate("--url", ParamType.STRING_TYPE);
        cleanCache(commandArgs);
        return this;
      case "create":
        commandArgs.validate("--json-input", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
        createCache(commandArgs);
        return this;
      case "resize":
        commandArgs.validate("--url", ParamType.STRING_TYPE, "--size", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
        resizeCache(commandArgs);
        return this;
      case "remove":
        commandArgs.validate("--url", ParamType.STRING_TYPE);
        removeCache(commandArgs);
        return this;
      case "recover":
        commandArgs.validate("--json-input", ParamType.STRING_TYPE, "--status", ParamType.BOOLEAN_TYPE, "--abort",
            ParamType.BOOLEAN_TYPE, "--history", ParamType.BOOLEAN_TYPE);
        recoverCache(commandArgs);
        return this;
      case "edit-smb":
        commandArgs.validate("--url", ParamType.STRING_TYPE,
            "--json-input", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
        editSmbCache(commandArgs);
        return this;
    }
    // An unrecognised word is reported but still returns this menu, so the user stays in the cache
    // settings.
    client.printLine("Unknown command '%s'", name);
    return this;
  }

  private void listCaches(CommandArgs commandArgs) {
    // An absent flag yields null, which is not Boolean.TRUE, so the table branch is the default.
    if (commandArgs.getOrNull("--json-output") == Boolean.TRUE) {
      client.sendRequest("/api/caches", (List) null, response -> {
        client.printJsonArray(response.toJsonArray());
      });
    } else {
      // Three columns match the header row; each FeCache appends its own row through describe.
      TextTable table = new TextTable(3);
      table.addCell("Location")
          .addCell("Usage")
          .addCell("State")
          .endRow();
      for (FeCache cache : CliApi.listCaches(client)) {
        cache.describe(table);
      }
      client.print("%s", table.toString());
    }
  }


  private void showCache(CommandArgs commandArgs) {
    Boolean jsonOutput = commandArgs.getOrNull("--json-output");
    String id = commandArgs.get("--url");
    FeCache cache = CliApi.findCache(client, id);
    if (cache == null) {
      client.printLine("Cache '%s' not found", id);
    } else {
      if (jsonOutput == Boolean.TRUE) {
        client.printJsonObject(cache.toJson());
      } else {
        client.print(cache.toString());
      }
    }
  }

  /**
   * Form-encodes an id for use inside a path segment, so an id such as "a b/c" becomes "a+b%2Fc"
   * and cannot add path levels.
   */
  private String encodeUrl(String name) {
    return URLEncoder.encode(name, StandardCharsets.UTF_8);
  }

  private void cleanCache(CommandArgs commandArgs) {
    String id = commandArgs.get("--url");
    FeCache cache = CliApi.findCache(client, id);
    String requestError = null;
    if (cache == null) {
      client.printLine("Cache '%s' not found", id);
    } else {
      try {
        // The progress display is opened before the clean request so the finally block can always
        // close it.
        client.startProgress("Cleaning cache");

        String url = "/api/caches/%s/clean".formatted(encodeUrl(cache.getId()));
        client.sendMessage(url, null);
        // Polls the latest clean progress for this cache once a second until it reports a finish
        // time; for example a report of 40% with no finish time updates the bar, sleeps one second
        // and asks again.
        while (true) {
          CleanCacheProgress progress = CliApi.getLatestProgress(client, FeUserActionProgressType.CLEAN_CACHE, cache.getId());
          client.updateProgress(progress.getPercentage());
          if (progress.getFinishTime() == null) {
            Thread.sleep(1000);
          } else {
            // A finished run may carry an error; it is kept and printed only after the progress
            // display is closed, so the message is not mixed into the bar.
            if (progress.getError() != null) {
              requestError = progress.getError();
            }
            break;
          }
        }
      } catch (InterruptedException e) {
        // interrupted: stop waiting for the clean to finish
      } finally {
        // Runs on normal finish and on interruption, so the progress display is closed either way.
        client.finishProgress();
      }
      if (requestError != null) {
        client.printLine("%s", requestError);
      }
    }
  }

  /**
   * Prompts for the cache settings; a null result from the prompt sends nothing and prints
   * nothing.
   */
  private void createDefaultCache(Boolean jsonOutput) {
    CacheLocationPrompt prompt = new CacheLocationPrompt(client);
    FeCacheSettings config = prompt.promptCacheConfig();
    if (config != null) {
      client.sendMessage("/api/caches", config.toJson(), response -> {
        FeCache cache = new FeCache(response.toJsonObject());
        if (jsonOutput == Boolean.TRUE) {
          client.printJsonObject(cache.toJson());
        } else {
          client.print(cache.toString());
        }
      });
    }
  }

  /**
   * Prompts for a location and starts a cache recovery. A null prompt result sends nothing.
   */
  private void recoverCacheDefault() {
    CacheLocationPrompt prompt = new CacheLocationPrompt(client);
    CacheLocationInfo config = prompt.promptEncryptionConfig();
    if (config != null) {
      client.sendMessage("/api/caches/recover", config.toJson(), response -> {
        client.print("Cache recovery started.");
      });
    }
  }

  private void createCache(CommandArgs commandArgs) {
    Boolean jsonOutput = commandArgs.getOrNull("--json-output");
    String jsonInput = commandArgs.getOrNull("--json-input");
    // Without --json-input the settings come from the interactive prompt; with it, the given text
    // is parsed into FeCacheSettings and sent as-is.
    if (jsonInput == null) {
      createDefaultCache(jsonOutput);
    } else {
      try {
        FeCacheSettings request = new FeCacheSettings(new JsonObject(jsonInput));
        client.sendMessage("/api/caches", request.toJson(), response -> {
          FeCache cache = new FeCache(response.toJsonObject());
          if (jsonOutput == Boolean.TRUE) {
            client.printJsonObject(cache.toJson());
          } else {
            client.print(cache.toString());
          }
        });
      } catch (DecodeException e) {
        // Only a JSON parse failure of --json-input is caught here; it prints this hint and sends
        // no request.
        client.printLine("Bad json format. See 'CreateCacheRequest' definition");
      }
    }
  }

  private void resizeCache(CommandArgs commandArgs) {
    String id = commandArgs.get("--url");
    String size = commandArgs.getOrNull("--size");
    Boolean jsonOutput = commandArgs.getOrNull("--json-output");
    FeCache cache = CliApi.findCache(client, id);
    if (cache == null) {
      client.printLine("Cache '%s' not found", id);
    } else {
      // An absent --size sends a null size with the flag set to true, matching the help text "Uses
      // whole disk if absent"; a given size is parsed by ByteSizes.parseSize and sent with the
      // flag false.
      ShareMountConfig config = size == null ? new ShareMountConfig(null, true) : new ShareMountConfig(ByteSizes.parseSize(size), false);
      String url = "/api/caches/" + encodeUrl(cache.getId());
      client.sendRequest(url, config.toJson(), response -> {
        FeCache peer = new FeCache(response.toJsonObject());
        if (jsonOutput == Boolean.TRUE) {
          client.printJsonObject(peer.toJson());
        } else {
          client.print(peer.toString());
        }
      });
    }
  }

  private void removeCache(CommandArgs commandArgs) {
    String id = commandArgs.get("--url");
    FeCache cache = CliApi.findCache(client, id);
    if (cache == null) {
      client.printLine("Cache '%s' not found", id);
    } else  {
      String url = "/api/caches/" + encodeUrl(cache.getId());
      // The remove request sends no body; the reply reports the state the cache was in before
      // removal.
      client.sendRequest(url, response -> {
        StateChange change = new StateChange(response.toJsonObject());
        // The message is chosen by the previous state: REMOVING means it was already being
        // removed, DISCONNECTED means the entry went but the files stayed; any other state prints
        // nothing.
        switch (change.getPreviousState()) {
          case REMOVING:
            client.print("Cache already removed");
            break;
          case ACTIVE:
            client.print("Cache removed");
            break;
          case DISCONNECTED:
            client.print("The cache entry was removed, but as the cache is disconnected the cached files could not be deleted");
            break;
        }
      });
    }
  }

  private void recoverCache(CommandArgs commandArgs) {
    String jsonData = commandArgs.getOrNull("--json-input");
    Boolean status = commandArgs.getOrNull("--status");
    Boolean abort = commandArgs.getOrNull("--abort");
    Boolean history = commandArgs.getOrNull("--history");

    // The options are checked in this order and only the first one set runs, so "--status --abort"
    // only shows the status; with none of the flags set, --json-input decides between the prompt
    // and the given body.
    if (status == Boolean.TRUE) {
      client.sendRequest("/api/caches/recover", (List) null, response -> {
        RecoveryStatus recoveryStatus = new RecoveryStatus(response.toJsonObject());
        client.print(recoveryStatus.toString());
      });
    } else if (abort == Boolean.TRUE) {
      client.sendMessage("/api/caches/recover-abort", null, response -> {
        client.print("Cache recovery aborted.");
      });
    } else if (history == Boolean.TRUE) {
      showRecoveryHistory();
    } else if (jsonData == null) {
      recoverCacheDefault();
    } else {
      // A parse failure of --json-input is caught below and no recovery request is sent.
      try {
        // the recover request takes the location and whether the cache was encrypted, as the prompt asks
        CacheLocationInfo features = new CacheLocationInfo(new JsonObject(jsonData));
        client.sendMessage("/api/caches/recover", features.toJson(), response -> {
          client.print("Cache recovery started.");
        });
      } catch (DecodeException e) {
        client.printLine("Bad json format. See 'CreateCacheRequest' definition");
      }
    }
  }

  /**
   * The prompt starts from the existing cache; a null result leaves the cache unchanged and prints
   * nothing.
   */
  private void updateSmbCacheDefault(FeCache cache, Boolean jsonOutput) {
    CacheLocationPrompt prompt = new CacheLocationPrompt(client);
    ShareMountConfig config = prompt.editCacheLocation(cache);
    if (config != null) {
      String url = "/api/caches/" + encodeUrl(cache.getId());
      client.sendRequest(url, config.toJson(), response -> {
        FeCache updatedCache = new FeCache(response.toJsonObject());
        if (jsonOutput == Boolean.TRUE) {
          client.printJsonObject(updatedCache.toJson());
        } else {
          client.print(updatedCache.toString());
        }
      });
    }
  }

  private void editSmbCache(CommandArgs commandArgs) {
    String id = commandArgs.get("--url");
    String jsonData = commandArgs.getOrNull("--json-input");
    Boolean jsonOutput = commandArgs.getOrNull("--json-output");

    FeCache cache = CliApi.findCache(client, id);
    if (cache == null) {
      client.printLine("Cache '%s' not found", id);
    } else if (cache.getLocation().getType() != FeCacheLocationType.SMB) {
      client.printLine("Cache '%s' is not an SMB cache", id);
    } else if (jsonData == null) {
      updateSmbCacheDefault(cache, jsonOutput);
    } else {
      try {
        ShareMountConfig config = new ShareMountConfig(new JsonObject(jsonData));
        String url = "/api/caches/" + encodeUrl(cache.getId());
        client.sendRequest(url, config.toJson(), response -> {
          FeCache updatedCache = new FeCache(response.toJsonObject());
          if (jsonOutput == Boolean.TRUE) {
            client.printJsonObject(updatedCache.toJson());
          } else {
            client.print(updatedCache.toString());
          }
        });
      } catch (DecodeException e) {
        // Only a JSON parse failure of --json-input reaches here; no update is sent.
        client.printLine("Bad json format. See 'UpdateCacheRequest' definition");
      }
    }
  }

  /**
   * Builds a seven-column table from the reports collected by the response callback, one row per
   * RecoveryReport via describe.
   */
  private void showRecoveryHistory() {
    List<RecoveryReport> reports = new ArrayList<>();
    client.sendRequest("/api/caches/recover-history", (List) null, response -> {
      JsonArray array = response.toJsonArray();
      array.stream().map(x -> new RecoveryReport((JsonObject) x))
          .forEach(reports::add);
    });
    TextTable table = new TextTable(7);
    table.addCell("Cache url")
        .addCell("Blocks")
        .addCell("Size")
        .addCell("Start date (UTC)")
        .addCell("End date (UTC)")
        .addCell("State")
        .addCell("Report")
        .endRow();
    reports.forEach(x -> x.describe(table));
    // This check picks between the "none found" message and printing the table.
    if (table.isRowSeparator()) {
      client.print("No cache recoveries found");
    } else {
      client.print("%s", table.toString());
    }
  }

  /**
   * Entries alternate between a command or option and its description; options are indented by two
   * spaces under their command.
   */
  @Override
  protected List<String> getHelpItems() {
    List<String> list = new LinkedList<>();
    list.add("exit");
    list.add("go back to main menu");
    list.add("quit");
    list.add("quit CLI");
    list.add("create");
    list.add("add new cache disk");
    list.add("  --json-input <data>");
    list.add("use json data as input");
    list.add("  --json-output");
    list.add("convert output to json");
    list.add("clean");
    list.add("clean all cache disk locations");
    list.add("  --url <url>");
    list.add("cache location (required)");
    list.add("list");
    list.add("list cache disk locations");
    list.add("  --json-output");
    list.add("convert output to json");
    list.add("remove");
    list.add("remove cache disk");
    list.add("  --url <url>");
    list.add("cache location (required)");
    list.add("resize");
    list.add("set cache disk size");
    list.add("  --url <url>");
    list.add("cache location (required)");
    list.add("  --size <size>");
    list.add("cache size. Uses whole disk if absent");
    list.add("  --json-output");
    list.add("convert output to json");
    list.add("show");
    list.add("show cache disk information");
    list.add("  --url <url>");
    list.add("cache location (required)");
    list.add("  --json-output");
    list.add("convert output to json");
    list.add("edit-smb");
    list.add("edit SMB cache credentials");
    list.add("  --url <url>");
    list.add("cache location (required)");
    list.add("  --json-input <data>");
    list.add("use json data as input");
    list.add("  --json-output");
    list.add("convert output to json");
    return list;
  }

}
