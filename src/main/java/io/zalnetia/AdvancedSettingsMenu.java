/*
 * Runs the settings/advanced console menu. navigate takes one option token, checks its flags with
 * CommandArgs.validate and hands the parsed flags to a handler. Public settings such as memory,
 * threads, log size and proxy can be changed before login and are posted to
 * /api/public-advanced-settings. Private settings such as cache, debug, aggregation, cache-tree
 * level and throttling need client.isReady() and are posted to /api/private-advanced-settings.
 * Handlers build partial ServerSettings or CacheSettings in which options not given stay null,
 * turn away requests that set nothing, and then read back the SystemSettings or ThrottlingConfig
 * reply.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.CacheSettings;
import io.zalnetia.common.model.ServerSettings;
import io.zalnetia.common.model.SystemSettings;
import io.zalnetia.common.model.ThrottlingConfig;
import io.zalnetia.common.util.ByteSizes;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.common.util.LocalTimeUtil;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each navigate call handles one command line and returns this menu, so the user stays here after
 * every command, including unknown ones.
 */
@SuppressWarnings("unchecked")
public class AdvancedSettingsMenu extends ConsoleMenu {
  /**
   * Query parameter names for the log download, paired with ISO dates by buildDateParams.
   */
  private static final String FROM_PARAM = "from";
  private static final String TO_PARAM = "to";
  /**
   * Printed whenever --from or --to cannot be parsed by LocalTimeUtil.parseDay.
   */
  private static final String DAY_FORMAT_MESSAGE = "Day format must be dd/mm/yyyy";

  public AdvancedSettingsMenu(CLIClient cli) {
    super(cli);
  }

  @Override
  public GroupType getGroupType() {
    return GroupType.ADVANCED;
  }

  @Override
  public String getName() {
    return joinPath("settings", "advanced");
  }

  @Override
  public ConsoleMenu navigate(String[] tokens, int n) {
    // A non-null result means the base menu already handled the token, so it is returned as is and
    // the options below are not tried.
    ConsoleMenu next = super.navigate(tokens, n);
    if (next != null) {
      return next;
    }
    // tokens[n] must exist here. Lower-casing lets SHOW and show match the same case, and n is
    // then moved past the option so CommandArgs.parse sees only the flags.
    String option = tokens[n].toLowerCase();
    n++;
    CommandArgs params = CommandArgs.parse(tokens, n);

    switch (option) {
      case "show":
        params.validate("--json-output", ParamType.BOOLEAN_TYPE,
            "--hidden", ParamType.BOOLEAN_TYPE);

        handleShow(params);
        break;
      case "proxy":
        params.validate();

        handleProxy();
        break;
      case "set":
        // The logged-in flag set adds the private cache, debug and latency-log flags. The
        // logged-out set lists only flags that createPublicSettings reads, plus the JSON flags.
        if (client.isReady()) {
          params.validate("--system-memory", ParamType.STRING_TYPE,
              "--data-parallel-threads", ParamType.INTEGER_TYPE,
              "--max-metadata-size", ParamType.STRING_TYPE,
              "--cache-encryption", ParamType.BOOLEAN_TYPE,
              "--data-prefetching", ParamType.BOOLEAN_TYPE,
              "--system-debug", ParamType.BOOLEAN_TYPE,
              "--data-sync-action-workers", ParamType.INTEGER_TYPE,
              "--data-sync-read-buffer-size", ParamType.INTEGER_TYPE,
              "--s3-debug", ParamType.BOOLEAN_TYPE,
              "--max-latencies-logs-size", ParamType.STRING_TYPE,
              "--max-log-size", ParamType.STRING_TYPE,
              "--json-input", ParamType.STRING_TYPE,
              "--json-output", ParamType.BOOLEAN_TYPE);
        } else {
          params.validate("--system-memory", ParamType.STRING_TYPE,
              "--data-parallel-threads", ParamType.INTEGER_TYPE,
              "--data-sync-action-workers", ParamType.INTEGER_TYPE,
              "--data-sync-read-buffer-size", ParamType.INTEGER_TYPE,
              "--max-log-size", ParamType.STRING_TYPE,
              "--json-input", ParamType.STRING_TYPE,
              "--json-output", ParamType.BOOLEAN_TYPE);
        }

        handleSet(params);
        break;
      case "export-logs":
        // export-logs, throttling, aggregation and cache-tree all need a logged-in client. Without
        // one they print the same login hint and never reach their handler.
        if (client.isReady()) {
          params.validate("--path", ParamType.STRING_TYPE,
              "--from", ParamType.STRING_TYPE,
              "--to", ParamType.STRING_TYPE);

          handleExportLogs(params);
        } else {
          client.printLine("You are not logged in. Please, run the 'login' command");
        }
        break;
      case "throttling":
          if (client.isReady()) {
          params.validate("--set-schedule", ParamType.BOOLEAN_TYPE,
              "--set-default", ParamType.BOOLEAN_TYPE,
              "--clear-schedule", ParamType.BOOLEAN_TYPE,
              "--clear-default", ParamType.BOOLEAN_TYPE,
              "--clear-all", ParamType.BOOLEAN_TYPE,
              "--show", ParamType.BOOLEAN_TYPE);

          handleThrottling(params);
        } else {
          client.printLine("You are not logged in. Please, run the 'login' command");
        }
        break;
      case "aggregation":
        if (client.isReady()) {
          params.validate("--status", ParamType.BOOLEAN_TYPE,
              "--ideal-fragment-aggregation-number", ParamType.INTEGER_TYPE,
              "--ideal-aggregation-size", ParamType.STRING_TYPE,
              "--max-aggregable-block-size", ParamType.STRING_TYPE,
              "--upload-wait-time", ParamType.INTEGER_TYPE,
              "--mrt", ParamType.STRING_TYPE,
              "--show", ParamType.BOOLEAN_TYPE);

          handleAggregation(params);
        } else {
          client.printLine("You are not logged in. Please, run the 'login' command");
        }
        break;
      case "cache-tree":
        if (client.isReady()) {
          params.validate("--set-max-level", ParamType.INTEGER_TYPE,
              "--migration-status", ParamType.BOOLEAN_TYPE,
              "--show", ParamType.BOOLEAN_TYPE);

            handleCacheTree(params);
        } else {
          client.printLine("You are not logged in. Please, run the 'login' command");
        }
        break;
      default:
        client.printLine("Unknown command '%s'", option);
        break;
    }

    // Returned for every option, including the default branch, so a typo does not leave the menu.
    return this;
  }

  private void handleShow(CommandArgs params) {
    // Flags that are absent come back null. They are compared against Boolean.TRUE, so absent
    // counts as off.
    var jsonOutput = params.<Boolean>getOrNull("--json-output");
    var hidden = params.<Boolean>getOrNull("--hidden");

    // Public settings can be read without login. A null reply ends the command with nothing
    // printed from here.
    var systemSettings = CliApi.getPublicAdvancedSettings(client);
    if (systemSettings == null) {
      return;
    }

    // Stays null when logged out, so the JSON and table output below then hold only the public
    // part.
    ThrottlingConfig throttlingSettings = null;
    if (client.isReady()) {
      throttlingSettings = CliApi.getPrivateAdvancedSettings(client);
      if (throttlingSettings == null) {
        return;
      }
    }
    if (jsonOutput == Boolean.TRUE) {
      // --hidden chooses toJson, which includes the file sync part, instead of
      // toJsonWithoutFileSync.
      var json = (hidden == Boolean.TRUE) ? systemSettings.toJson() : systemSettings.toJsonWithoutFileSync();
      if (throttlingSettings != null) {
        // Vert.x mergeIn copies the private entries into the public object, and on a shared key
        // the private value replaces the public one.
        json = json.mergeIn(throttlingSettings.toJson());
      }
      client.printJsonObject(json);
    } else {
      // Rows are added in a fixed order: public info, then sync info when --hidden is given, then
      // the general throttling info when logged in.
      var tbl = new TextTable(2);
      systemSettings.printInfo(tbl);
      if (hidden == Boolean.TRUE) {
        systemSettings.printSyncInfo(tbl);
      }
      if (throttlingSettings != null) {
        throttlingSettings.appendGeneralInfo(tbl);
      }
      client.print(tbl.toString());
    }
  }

  private void handleExportLogs(CommandArgs params) {
    // --path is required even though validate accepts it as optional, so its absence is reported
    // here by name.
    String pathOpt = params.<String>getOrNull("--path");
    if (pathOpt == null) {
      client.printLine("Missing parameter '%s'", "--path");
      return;
    }

    LocalDate from;
    LocalDate to;
    try {
      // Either call can throw ParseException, which the catch below turns into the single
      // day-format message.
      from = parseDateOption(params, "--from");
      to = parseDateOption(params, "--to");

      // The interval needs both ends or neither. For example, --from alone gives from non-null and
      // to null, so the two null tests differ and the command stops.
      if ((from == null) != (to == null)) {
        client.printLine("An export interval needs a first and a last day. Give both, or neither to export every log there is");
        return;
      }
      // isAfter is strict, so a one-day interval with the same --from and --to is accepted. to is
      // non-null here because the previous check passed.
      if ((from != null) && from.isAfter(to)) {
        client.printLine("The export interval starts on %s, after it ends on %s", from, to);
        return;
      }
    } catch (ParseException ex) {
      client.printLine(DAY_FORMAT_MESSAGE);
      return;
    }

    Path dest;
    try {
      // Path.of throws InvalidPathException for strings the platform cannot turn into a path,
      // which is reported with the raw input.
      dest = Path.of(pathOpt);
    } catch (InvalidPathException ex) {
      client.printLine("Invalid path '%s'", pathOpt);
      return;
    }
    // An existing folder is accepted as a place to export into, and a path that does not exist yet
    // is accepted as the target. Only an existing non-folder is refused.
    if (!Files.isDirectory(dest) && Files.exists(dest)) {
      client.printLine("'%s' already exists. Remove it, or give a folder to export into", dest);
      return;
    }

    client.print("Exporting the logs to %s, this can take a while", dest);
    // With no interval the parameter list is empty, which the help text describes as exporting
    // every log there is.
    Path exported = client.downloadFile("/download/logs", buildDateParams(from, to), dest);

    try {
      // Files.size can fail with IOException, for example when the returned path cannot be read.
      // The export message is then printed without the size.
      client.print("Exported %s to %s", ByteSizes.formatBytes(Files.size(exported)), exported);
    } catch (IOException ex) {
      client.print("Exported to %s", exported);
    }
  }

  private static LocalDate parseDateOption(CommandArgs params, String name) throws ParseException {
    // Absent options give null rather than an exception, so the caller can tell an omitted day
    // from a malformed one.
    String value = params.<String>getOrNull(name);
    return (value == null) ? null : LocalTimeUtil.parseDay(value.trim());
  }

  private static List<ZalnetiaPair<String, String>> buildDateParams(LocalDate from, LocalDate to) {
    // from is added before to. LocalDate.toString gives the ISO year-month-day form, not the
    // dd/mm/yyyy form the user typed.
    List<ZalnetiaPair<String, String>> params = new LinkedList<>();
    if (from != null) {
      params.add(new ZalnetiaPair<>(FROM_PARAM, from.toString()));
    }
    if (to != null) {
      params.add(new ZalnetiaPair<>(TO_PARAM, to.toString()));
    }
    return params;
  }

  /**
   * Returns null for an absent option so the setting stays unset. Out-of-range values throw
   * IllegalArgumentException, which nothing in this class catches.
   */
  private static Long parseMemoryLimit(String input) {
    if (input == null) {
      return null;
    }

    long value = ByteSizes.parseSize(input);
    long min = 4 * ByteSizes.powerOf1024(3);
    // The upper bound is 90% of CommonUtils.totalMemorySize(), truncated to a long, but never
    // below min. For example, if 90% of the total is smaller than min, max equals min and only
    // that exact value passes.
    long max = Math.max(min, (long)(CommonUtils.totalMemorySize() * 0.9));
    if (value < min) {
      throw new IllegalArgumentException(String.format("Minimum memory is %s", ByteSizes.formatBytes(min)));
    } else if (value > max) {
      throw new IllegalArgumentException(String.format("Maximum memory is %s", ByteSizes.formatBytes(max)));
    }
    return value;
  }

  /**
   * Only a lower bound of powerOf1024(3) is enforced. There is no upper bound, and an absent
   * option gives null.
   */
  private static Long parseSizeLimit(String input) {
    if (input == null) {
      return null;
    }

    long value = ByteSizes.parseSize(input);
    long min = ByteSizes.powerOf1024(3);
    if (value < min) {
      throw new IllegalArgumentException(String.format("Minimum size is %s", ByteSizes.formatBytes(min)));
    }
    return value;
  }

  /**
   * The value is checked against Integer.MAX_VALUE before the cast, so (int) cannot wrap. For
   * example, 2147483647 passes and 2147483648 throws. No lower bound is checked.
   */
  private static Integer parseIntSize(String input) {
    if (input == null) {
      return null;
    }
    long value = ByteSizes.parseSize(input);
    if (value > Integer.MAX_VALUE) {
      throw new IllegalArgumentException(String.format("Maximum size is %s", ByteSizes.formatBytes(Integer.MAX_VALUE)));
    }
    return (int) value;
  }

  private void handleProxy() {
    // Read without a login check, because navigate lets proxy run before login.
    var systemSettings = CliApi.getPublicAdvancedSettings(client);

    var iface = new ProxyPrompt(client, systemSettings);
    // A null config from the prompt means nothing is sent. Otherwise the whole proxy config is
    // posted to the public endpoint.
    var config = iface.promptProxy();

    if (config != null) {
      client.sendRequest("/api/public-advanced-settings", config.toJson(), buf -> {
        client.print("Changes successfully applied");
      });
    }
  }

  private void handleThrottling(CommandArgs params) {
    // Each flag is null when absent. The branches below require the chosen flag to be TRUE and all
    // the others to be null.
    var setSchedule = params.<Boolean>getOrNull("--set-schedule");
    var setDefault = params.<Boolean>getOrNull("--set-default");
    var clearSchedule = params.<Boolean>getOrNull("--clear-schedule");
    var clearDefault = params.<Boolean>getOrNull("--clear-default");
    var clearAll = params.<Boolean>getOrNull("--clear-all");
    var show = params.<Boolean>getOrNull("--show");

    var jsonOutput = params.<Boolean>getOrNull("--json-output");

    // --json-output is read but is not one of the six actions, so giving only that flag still
    // prints this message.
    if (setSchedule == null && setDefault == null && show == null
      && clearSchedule == null && clearAll == null && clearDefault == null) {
      client.print("Select at least one option");
      return;
    }

    // The current private settings are fetched before any branch, so both the show output and the
    // prompts start from the same snapshot.
    var config = CliApi.getPrivateAdvancedSettings(client);
    var iface = new ThrottlingCli(client, config);

    // The show option wins unless a schedule is set or cleared too
    CacheSettings newSettings;
    // --show also wins over --set-default, --clear-default and --clear-all. For example, --show
    // --clear-all only prints the current throttling.
    if (show == Boolean.TRUE && setSchedule == null && clearSchedule == null) {
      if (config != null) {
        if (jsonOutput == Boolean.TRUE) {
          var pubConfig = CliApi.getPublicAdvancedSettings(client);
          var json = pubConfig.toJson().mergeIn(config.toJson());
          client.printJsonObject(json);
        } else {
          iface.printCurrentThrottling();
        }
      }
      return;
    } else if (setSchedule == Boolean.TRUE
      && show == null && clearSchedule == null && clearAll == null
      && setDefault == null && clearDefault == null) {
      // Each action branch needs its flag alone. For example, --set-default --clear-default
      // matches none of them and ends in the else branch.
      newSettings = iface.promptSchedule();
    } else if (setDefault == Boolean.TRUE
      && setSchedule == null && show == null && clearSchedule == null && clearAll == null
      && clearDefault == null) {
      newSettings = iface.promptDefaultThrottling();
    } else if (clearSchedule == Boolean.TRUE
      && setSchedule == null && show == null && clearAll == null
      && setDefault == null && clearDefault == null) {
      newSettings = iface.promptClearSchedule();
    } else if (clearDefault == Boolean.TRUE
      && setSchedule == null && show == null && clearSchedule == null && clearAll == null
      && setDefault == null) {
      newSettings = iface.promptClearDefault();
    } else if (clearAll == Boolean.TRUE
      && setSchedule == null && show == null && clearSchedule == null && setDefault == null
      && clearDefault == null) {
      newSettings = iface.promptClearAllSchedules();
    } else {
      client.print("Select only one option at a time");
      return;
    }
    if (newSettings != null) {
      // The prompted settings are posted to the private endpoint, and the reply object returned
      // here is not used by this method.
      fetchPrivateConfig(newSettings);
      if (jsonOutput == Boolean.TRUE) {
        var pubConfig = CliApi.getPublicAdvancedSettings(client);
        var json = pubConfig.toJson().mergeIn(config.toJson());
        client.printJsonObject(json);
      } else {
        client.print("Changes successfully applied");
      }
    }
  }

  private void handleSet(CommandArgs params) {
    String systemMemory = params.getOrNull("--system-memory");
    Integer dataParallelThreads = params.getOrNull("--data-parallel-threads");
    Integer dataSyncActionWorkers = params.getOrNull("--data-sync-action-workers");
    Integer dataSyncReadBufferSize = params.getOrNull("--data-sync-read-buffer-size");
    String maxMetadataSize = params.getOrNull("--max-metadata-size");
    Boolean cacheEncryption = params.getOrNull("--cache-encryption");
    Boolean dataPrefetching = params.getOrNull("--data-prefetching");
    Boolean systemDebug = params.getOrNull("--system-debug");
    Boolean s3Debug = params.getOrNull("--s3-debug");
    String maxLatenciesLogsSize = params.getOrNull("--max-latencies-logs-size");
    String maxLogSize = params.getOrNull("--max-log-size");

    // When --json-input is given, createPublicSettings and createPrivateSettings ignore every
    // individual flag. The same JSON text is then parsed into both the public and the private
    // settings object.
    String jsonInput = params.getOrNull("--json-input");
    Boolean jsonOutput = params.getOrNull("--json-output");

    if (!client.isReady()) {
      // Public settings only
      var config = createPublicSettings(systemMemory, dataParallelThreads, maxLogSize, dataSyncReadBufferSize, dataSyncActionWorkers, jsonInput);
      // An empty result means no public option was given, or the JSON held none of the fields
      // isEmptyPublicSettings checks.
      if (isEmptyPublicSettings(config)) {
        client.printLine("Select at least one option");
        return;
      }
      // The proxy pair checks run only for JSON input, because no individual flag sets the proxy
      // fields.
      if (jsonInput != null && hasPartialProxyHostPort(config)) {
        client.printLine("Both the proxy host and port must be set");
        return;
      }
      if (jsonInput != null && hasPartialProxyCredentials(config)) {
        client.printLine("Both the proxy user and password must be set");
        return;
      }

      // A null reply stops the command before any restart prompt or success message.
      var systemSettings = fetchPublicConfig(config);
      if (systemSettings == null) {
        return;
      }

      if (jsonOutput == Boolean.TRUE) {
        JsonObject json = systemSettings.toJson();
        client.printJsonObject(json);
      } else {
        // Show messages and prompt user for restart
        if (systemSettings.isRestartRequired()) {
          if (systemSettings.isRestartAvailable()) {
            // Defaults to no. The success message below is printed whether or not the user chose
            // to restart.
            var answ = LineInput.confirm(
                "Restart is required for changes to take effect.\n"
                    + "Do you want to restart the storage agent right now",
                false);
            if (answ == Boolean.TRUE) {
              // Ask the storage agent to restart
              client.sendMessage("/api/restart", null, v -> {
                // Exit configuration
                client.print("Storage agent has been restarted");
                client.shutdown();
              });
            }
          } else {
            client.print("Restart is required for changes to take effect.\n"
                + "Use 'stop' and then restart your storage agent with the 'zalnetia' command");
          }
        }
        client.print("Changes successfully applied");
      }
    } else {
      // Public / private settings
      var publicConfig = createPublicSettings(systemMemory, dataParallelThreads, maxLogSize, dataSyncReadBufferSize, dataSyncActionWorkers, jsonInput);
      // Built even when only public flags were given. isEmptyPrivateSettings below then decides
      // whether a private request is sent at all.
      var cacheConfig = createPrivateSettings(maxMetadataSize, cacheEncryption, dataPrefetching, systemDebug, s3Debug, maxLatenciesLogsSize, jsonInput);
      if (isEmptyPublicSettings(publicConfig) && isEmptyPrivateSettings(cacheConfig)) {
        client.printLine("Select at least one option");
        return;
      }
      if (jsonInput != null && hasPartialProxyHostPort(publicConfig)) {
        client.printLine("Both the proxy host and port must be set");
        return;
      }
      if (jsonInput != null && hasPartialProxyCredentials(publicConfig)) {
        client.printLine("Both the proxy user and password must be set");
        return;
      }
      // Asked before anything is sent, so declining leaves both public and private settings
      // untouched.
      if (!confirmLogOverflow(cacheConfig, jsonOutput)) {
        client.print("Action aborted by user");
        return;
      }

      SystemSettings systemSettings;
      // With no public change, the current settings are read instead, so systemSettings is always
      // present for the output and the restart check below.
      if (isEmptyPublicSettings(publicConfig)) {
        // Get current public settings
        systemSettings = CliApi.getPublicAdvancedSettings(client);
      } else {
        // Set public settings
        systemSettings = fetchPublicConfig(publicConfig);
      }
      if (systemSettings == null) {
        return;
      }

      ThrottlingConfig throttlingConfig;
      // The public request has already been sent at this point. If the private request returns
      // null, the public change stays applied and no message follows.
      if (isEmptyPrivateSettings(cacheConfig)) {
        // Get current cache settings
        throttlingConfig = CliApi.getPrivateAdvancedSettings(client);
      } else {
        // Set cache settings
        throttlingConfig = fetchPrivateConfig(cacheConfig);
      }
      if (throttlingConfig == null) {
        return;
      }

      if (jsonOutput == Boolean.TRUE) {
        JsonObject json = systemSettings.toJson().mergeIn(throttlingConfig.toJson());
        client.printJsonObject(json);
      } else {
        // Show messages and prompt user for restart
        if (systemSettings.isRestartRequired() && !systemSettings.isRestartAvailable()) {
          client.print("Restart is required for changes to take effect.\n"
              + "Use 'stop' and then restart your storage agent with the 'zalnetia' command");
        } else if (systemSettings.isRestartRequired()) {
          Boolean answ = LineInput.confirm(
              "Restart is required for changes to take effect.\n"
                  + "Do you want to restart the storage agent right now",
              false);
          if (answ == Boolean.TRUE) {
            // Ask the storage agent to restart
            client.sendMessage("/api/restart", null, v -> {
              client.print("Storage agent has been restarted");

              // Exit configuration
              client.shutdown();
            });
          }
        }
        client.print("Changes successfully applied");
      }
    }
  }

  private void handleAggregation(CommandArgs params) {
    // Partial config
    Boolean status = params.getOrNull("--status");
    Integer idealFragmentAggregationNumber = params.getOrNull("--ideal-fragment-aggregation-number");
    String idealAggregationSize = params.getOrNull("--ideal-aggregation-size");
    String maxAggregableBlockSize = params.getOrNull("--max-aggregable-block-size");
    Integer uploadWaitTime = params.getOrNull("--upload-wait-time");
    String minimumRetentionTime = params.getOrNull("--mrt");

    // --show is checked first and returns, so any other aggregation flags given with it are
    // ignored.
    if (params.getOrNull("--show") == Boolean.TRUE) {
      ThrottlingConfig config = CliApi.getPrivateAdvancedSettings(client);
      if (config != null) {
        TextTable tbl = new TextTable(2);
        config.appendAggregationInfo(tbl);
        client.print(tbl.toString());
      }
      return;
    }

    // Either size option requires --mrt. --mrt alone passes this check, but
    // isEmptyAggregationSettings does not look at it, so on its own it ends with "Select at least
    // one option".
    if ((idealAggregationSize != null || maxAggregableBlockSize != null)
      && minimumRetentionTime == null) {
      client.print("Minimum Retention Time is missing. Please input with option \"--mrt\"\n");
      return;
    }

    var config = createAggregationSettings(status
      , idealFragmentAggregationNumber
      , minimumRetentionTime
      , parseIntSize(idealAggregationSize)
      , parseIntSize(maxAggregableBlockSize)
      , uploadWaitTime);

    if (isEmptyAggregationSettings(config)) {
      client.printLine("Select at least one option");
      return;
    }

    // A null reply from the private endpoint ends the command without the success message.
    if (fetchPrivateConfig(config) == null) {
      return;
    }
    client.print("Changes successfully applied");
  }

  private void handleCacheTree(CommandArgs params) {
    Integer setMaxLevel = params.getOrNull("--set-max-level");
    Boolean migrationStatus = params.getOrNull("--migration-status");

    // Handle the --show option.
    if (params.getOrNull("--show") == Boolean.TRUE) {
      final var config = CliApi.getPrivateAdvancedSettings(client);
      if (config != null) {
        final var tbl = new TextTable(2);
        config.appendCacheInfo(tbl);
        client.print(tbl.toString());
      }
      return;
    }

    // Handle the --migration-status option.
    if (migrationStatus == Boolean.TRUE) {
      final var config = CliApi.getPrivateCacheFolderMigration(client);
      // The isFlag value of the migration reply decides which of the two status lines is printed.
      if (config.isFlag()) {
        client.print("Cache migration is in progress.");
      } else {
        client.print("Cache migration is not running.");
      }
      return;
    }

    // Handle the --set-max-level option.
    if (setMaxLevel == null) {
      client.printLine("Select at least one option");
      return;
    }

    // Only the folder level is set in the request, and a successful reply is reported as the start
    // of a cache migration.
    if (fetchPrivateConfig(createMaxLevelSettings(setMaxLevel)) == null) {
      return;
    }
    client.print("Cache migration started.");
  }

  private static ServerSettings createPublicSettings(
      String sysMem, Integer parallelism, String maxLogLen, Integer sfcBufferSize,
      Integer sfcActions, String jsonInput) {
    ServerSettings settings;
    // JSON input takes priority. Otherwise the memory limit goes through parseMemoryLimit's range
    // check, while the log size is parsed with no bounds.
    if (jsonInput != null) {
      settings = new ServerSettings(new JsonObject(jsonInput));
    } else {
      settings = new ServerSettings(parseMemoryLimit(sysMem), parallelism, (maxLogLen == null) ? null : ByteSizes.parseSize(maxLogLen), sfcBufferSize, sfcActions);
    }
    return settings;
  }

  private static boolean isEmptyPublicSettings(ServerSettings settings) {
    // Proxy user and password are not checked here. For example, JSON carrying only a proxy user
    // counts as empty and is refused before the credential check runs.
    return settings.getMaxMemory() == null && settings.getDataParallelThreads() == null
        && settings.getProxyHost() == null && settings.getProxyPort() == null
        && settings.getLogMaxSize() == null && settings.getFileSyncReadBufferSize() == null
        && settings.getFileSyncActionWorkers() == null;
  }

  private static boolean hasPartialProxyHostPort(ServerSettings settings) {
    // True when exactly one of host and port is set. Having both or neither is accepted.
    return (settings.getProxyHost() != null && settings.getProxyPort() == null)
        || (settings.getProxyHost() == null && settings.getProxyPort() != null);
  }

  private static boolean hasPartialProxyCredentials(ServerSettings settings) {
    // True when exactly one of user and password is set, so credentials are only sent as a pair.
    return (settings.getProxyUser() != null && settings.getProxyPassword() == null)
        || (settings.getProxyUser() == null && settings.getProxyPassword() != null);
  }

  private static CacheSettings createPrivateSettings(
      String maxMetSize, Boolean cacheEncryption, Boolean getPrefetching, Boolean debug, Boolean debugS3,
      String maxLatLogLen, String jsonInput) {
    CacheSettings settings;
    if (jsonInput != null) {
      settings = new CacheSettings(new JsonObject(jsonInput));
    } else {
      // The metadata size goes through parseSizeLimit's minimum, while the latency-log size is
      // parsed with no bounds.
      settings = new CacheSettings(parseSizeLimit(maxMetSize), cacheEncryption, getPrefetching, debug, debugS3, (maxLatLogLen == null) ? null : ByteSizes.parseSize(maxLatLogLen));
    }
    return settings;
  }

  /**
   * Returns true without prompting when neither debug flag is being turned on, when JSON output is
   * requested, or when the current private settings cannot be read.
   */
  private boolean confirmLogOverflow(CacheSettings cacheSettings, Boolean jsonOutput) {
    Boolean debug = cacheSettings.getSystemDebugEnabled();
    Boolean debugS3 = cacheSettings.getS3DebugEnabled();
    if (!Boolean.TRUE.equals(debug) && !Boolean.TRUE.equals(debugS3)) {
      return true;
    }
    if (Boolean.TRUE.equals(jsonOutput)) {
      return true;
    }

    ThrottlingConfig current = CliApi.getPrivateAdvancedSettings(client);
    if (current == null) {
      return true;
    }

    // A flag that was not given falls back to its current value. For example, --system-debug yes
    // while S3 debug is already on gives both true and the combined message.
    boolean debugEnabled = (debug != null) ? debug : current.isSystemDebug();
    boolean debugS3Enabled = (debugS3 != null) ? debugS3 : current.isS3Debug();
    final String message;
    if (debugEnabled && debugS3Enabled) {
      message = "Debug and S3 logs are written on top of the maximum log storage.\nDo you wish to proceed";
    } else if (debugEnabled) {
      message = "Debug logs are written on top of the maximum log storage.\nDo you wish to proceed";
    } else {
      // Reached only with S3 debug on, because one of the two flags was TRUE to get past the first
      // check.
      message = "S3 logs are written on top of the maximum log storage.\nDo you wish to proceed";
    }
    Boolean answ = LineInput.confirm(message, false);
    // A declined prompt, or a null answer, makes handleSet abort before sending anything.
    return Boolean.TRUE.equals(answ);
  }

  private static boolean isEmptyPrivateSettings(CacheSettings settings) {
    // This also covers fields that only JSON input, aggregation or cache-tree settings can carry,
    // so a JSON body holding any of them counts as a change.
    return settings.getMaxDBTotalSize() == null && settings.getCacheEncryptionEnabled() == null
        && settings.getDataPrefetchingEnabled() == null && settings.getMaxLatenciesLogSize() == null
        && settings.getMinimumRetentionTime() == null && settings.getAggregateBlocksUploadedEnabled() == null
        && settings.getSystemDebugEnabled() == null && settings.getS3DebugEnabled() == null
        && settings.getNumOfCacheFolderLevels() == null;
  }

  private static CacheSettings createAggregationSettings(Boolean status, Integer fragmentAggregationNumber
    , String minimumRetentionTime, Integer idealAggregationSize, Integer maxAggregableBlockSize
    , Integer uploadWaitTime) {
    CacheSettings settings;
    // The last constructor argument is the cache folder level. It is left null so an aggregation
    // change does not touch it.
    settings = new CacheSettings(status, fragmentAggregationNumber, minimumRetentionTime, idealAggregationSize
      , maxAggregableBlockSize, uploadWaitTime, null);
    return settings;
  }

  private static CacheSettings createMaxLevelSettings(Integer maxLevel) {
    // Only the seventh argument, the folder level, is set. All aggregation fields stay null.
    return new CacheSettings(null, null, null, null, null, null, maxLevel);
  }

  private static boolean isEmptyAggregationSettings(CacheSettings settings) {
    // Minimum retention time and the folder level are not part of this check, so neither one alone
    // makes a valid aggregation change.
    return settings.getAggregateBlocksUploadedEnabled() == null && settings.getOpenAggregationWaitTimeMillis() == null
      && settings.getMaxAggregableBlockSize() == null
      && settings.getIdealAggregationSize() == null && settings.getNumOfAggregationsInFragment() == null;
  }

  private SystemSettings fetchPublicConfig(ServerSettings publicConfig) {
    // The reply is parsed inside the callback and kept in ref. Whatever is stored when sendRequest
    // returns is returned, and null if the callback has not stored anything, which callers treat
    // as failure.
    var ref = new AtomicReference<SystemSettings>();

    client.sendRequest("/api/public-advanced-settings", publicConfig.toJson(), buf -> {
      var systemSettings = new SystemSettings(buf.toJsonObject());
      ref.set(systemSettings);
    });

    return ref.get();
  }

  private ThrottlingConfig fetchPrivateConfig(CacheSettings cacheConfig) {
    var ref = new AtomicReference<ThrottlingConfig>();

    // Same pattern as fetchPublicConfig, against the private endpoint. The reply is parsed as a
    // ThrottlingConfig.
    client.sendRequest("/api/private-advanced-settings", cacheConfig.toJson(), buf -> {
      var throttlingConfig = new ThrottlingConfig(buf.toJsonObject());
      ref.set(throttlingConfig);
    });

    return ref.get();
  }

  @Override
  protected List<String> getHelpItems() {
    // Entries alternate between a command or flag and its description, so they are always added in
    // pairs.
    List<String> help = new LinkedList<>();
    help.add("exit");
    help.add("go back to settings menu");
    help.add("quit");
    help.add("quit CLI");

    // Proxy interface
    help.add("proxy");
    help.add("configure proxy");

    help.add("set");
    help.add("set advanced configuration");
    // Public
    help.add("  --system-memory <value>");
    help.add("set maximum system memory");
    help.add("  --data-parallel-threads <value>");
    help.add("set number of data parallel threads");
    help.add("  --max-log-size <value>");
    help.add("set maximum size of the logs on disk");
    // Private flags are listed only when logged in, which matches the flag sets that navigate
    // validates for set.
    if (client.isReady()) {
      // Private
      help.add("  --max-metadata-size <value>");
      help.add("set maximum metadata size on disk");
      help.add("  --cache-encryption yes|no");
      help.add("enable/disable cache encryption");
      help.add("  --data-prefetching yes|no");
      help.add("enable/disable data prefetching");
      help.add("  --system-debug yes|no");
      help.add("enable/disable system debug");
      help.add("  --s3-debug yes|no");
      help.add("enable/disable s3 debug");
    }
    help.add("  --json-input <data>");
    help.add("use json data as input");
    help.add("  --json-output");
    help.add("convert output to json");

    // The throttling and export-logs entries appear only when logged in, because navigate refuses
    // both commands otherwise.
    if (client.isReady()) {
      help.add("throttling");
      help.add("configure throttling");
      help.add("  --set-default");
      help.add("set default throttling");
      help.add("  --set-schedule");
      help.add("set throttling schedule (overrides default throttling)");
      help.add("  --clear-default");
      help.add("clear default throttling");
      help.add("  --clear-schedule");
      help.add("clear throttling schedule");
      help.add("  --clear-all");
      help.add("disable throttling for every week day");
      help.add("  --show");
      help.add("show current throttling configuration");
    }

    if (client.isReady()) {
      help.add("export-logs");
      help.add("export the logs to a single zip file");
      help.add("  --path <value>");
      help.add("file to write, or a folder to write it into");
      help.add("  --from <date>");
      help.add("first day to export, with --to");
      help.add("  --to <date>");
      help.add("last day to export, with --from (default: every log there is)");
    }

    help.add("show");
    help.add("show public advanced configuration");
    help.add("  --json-output");
    help.add("convert output to json");

    return help;
  }
}
