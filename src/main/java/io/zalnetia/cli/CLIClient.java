/*
 * Command-line front end that talks to a local storage agent through one shared StorageClient and
 * drives a ConsoleMenu tree, either for a single command from the program arguments or in a
 * read-and-navigate loop. The constructor has to finish first. It opens the connection and exits
 * the process if that fails. It then blocks until any server-side migration ends and records
 * whether the user account could be fetched and whether its session is locked; isReady combines
 * those two flags. Menus call back into the print, progress and request methods. Output methods
 * synchronize on this client, so callers on different threads write whole lines one at a time.
 */
package io.zalnetia.cli;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.ApiException;
import io.zalnetia.BodyHandler;
import io.zalnetia.ConsoleMenu;
import io.zalnetia.ConsoleProgressBar;
import io.zalnetia.RootMenu;
import io.zalnetia.StorageClient;
import io.zalnetia.UpdateLauncher;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.common.Loggers;
import io.zalnetia.common.PortConfig;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.FeActionSource;
import io.zalnetia.common.model.FeMigrationState;
import io.zalnetia.common.model.FeMigrationStatus;
import io.zalnetia.common.model.OnPremNodeConfig;
import io.zalnetia.common.model.UserAccount;
import io.zalnetia.common.model.events.MountVolumeEvent;
import io.zalnetia.common.model.events.ServerEventMountPhase;
import io.zalnetia.common.report.Report;
import io.zalnetia.common.util.structs.ZalnetiaPair;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import jnr.posix.util.Platform;

public class CLIClient implements Closeable {
    private static final String DEFAULT_HOST = "localhost";
    private static final String CLIENT_ADDRESS = "to.client.any";

    private StorageClient connection;
    private final UpdateLauncher updater;
    /**
     * Set only by shutdown; runInteractive checks it before reading each line and stops once it is
     * true.
     */
    private boolean closed;
    /**
     * Set to true when runInteractive starts and never cleared, so menus can tell the loop apart
     * from a one-shot runCommand.
     */
    private boolean interactive;
    /**
     * True when the current user account was fetched during construction; a null account leaves it
     * false, so isReady is false.
     */
    private boolean versionKnown;
    /**
     * Copied from the account's session lock during construction; stays false when no account was
     * fetched.
     */
    private boolean updatePending;
    private boolean initialized;
    /**
     * Null while no bar is shown; startProgress replaces it and finishProgress closes it and sets
     * it back to null.
     */
    private ConsoleProgressBar progress;

    /**
     * Creates a client connected to the storage agent.
     *
     * @param port the port number to connect to
     */
    public CLIClient(int port) {
        // LineInput is tied to this client before the connection attempt, migration wait or any
        // other output in the constructor.
        LineInput.initialize(this);
        try {
            // The event callback logs a MOUNT_VOLUME event at info level only in its MOUNT phase;
            // every other event type is logged at debug level.
            connection = new StorageClient(port, CLIENT_ADDRESS,
                (type, object) -> {
                    switch (type) {
                        case MOUNT_VOLUME -> {
                            MountVolumeEvent mountEvent = new MountVolumeEvent(object);
                            if (mountEvent.getPhase() == ServerEventMountPhase.MOUNT) {
                                Loggers.cliLogger.info("Volume '{}' is now mounted", mountEvent.getName());
                            }
                        }
                        default -> {
                            Loggers.cliLogger.debug("Receiving '{}' event", type);
                        }
                    }
                });
        } catch (IOException e) {
            // A failed connection ends the process with status 1, so the rest of the class can
            // rely on connection being set; the hint differs between Linux and other platforms.
            printLine(Platform.IS_LINUX
                ? "The storage agent doesn't seem to be up & running.\nUse the \"agentctl\" command to start your storage agent"
                : "The storage agent doesn't seem to be up & running.\nStart your storage agent before performing an update");
            System.exit(1);
        }

        // A null account skips the migration checks and leaves both versionKnown and updatePending
        // false.
        UserAccount userAccount = CliApi.getCurrentUser(this);
        if (userAccount != null) {
            FeMigrationStatus migrationInfo = userAccount.getMigrationInfo();
            if (migrationInfo != null) {
                // A migration already in ERROR exits at once with status 1; any other state waits
                // in waitForMigrations until the migration clears.
                if (migrationInfo.getState() == FeMigrationState.ERROR) {
                    printLine("Some necessary migrations after your latest update could not be performed.");
                    printLine("Please contact us so we can help you fix the issue.");
                    printLine("https://agent.example/company/contact-us/");
                    System.exit(1);
                } else {
                    waitForMigrations(userAccount);
                }
            }
        }
        versionKnown = userAccount != null;
        if (userAccount != null) {
            updatePending = userAccount.isSessionLocked();
        }
        // Assigned last, after every early exit in the constructor.
        updater = UpdateLauncher.forCurrentPlatform();
    }

    /**
     * Example: the account was fetched but its session is locked, so versionKnown is true and
     * updatePending is true, and the result is false.
     */
    public boolean isReady() {
        return versionKnown && !updatePending;
    }
    
    /**
     * Polls every 2 seconds, re-fetching the current user until the account or its migration info
     * is null. Each new IN_PROGRESS message is printed once. An ERROR state prints its message and
     * exits with status 1.
     */
    public void waitForMigrations(UserAccount userAccount) {
        if (userAccount == null) {
            return;
        }
        FeMigrationStatus migrationInfo = userAccount.getMigrationInfo();
        if (migrationInfo != null) {
            print("Migration in progress. This may take some minutes");
            String lastMessage = null;
            // The loop also ends when the re-fetch returns null. The completion line is printed in
            // that case as well.
            while (userAccount != null && userAccount.getMigrationInfo() != null) {
                FeMigrationStatus migrationStatus = userAccount.getMigrationInfo();
                switch (migrationStatus.getState()) {
                    case IN_PROGRESS -> {
                        // Consecutive polls that report the same message print nothing, so a
                        // stalled step shows a single line instead of one every 2 seconds.
                        if (!migrationStatus.getMessage().equals(lastMessage)) {
                            print(migrationStatus.getMessage());
                            lastMessage = migrationStatus.getMessage();
                        }
                    }
                    case ERROR -> {
                        printLine(migrationStatus.getMessage());
                        System.exit(1);
                    }
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupted sleep is logged and polling goes on.
                    Loggers.systemLogger.error("", e);
                }
                userAccount = CliApi.getCurrentUser(this);
            }
            print("Migration successfully completed");
        }
    }

    /**
     * Prints a message preceded by a \r.
     * This hack is needed to make sure that the message is printed at the beginning
     * of line.
     */
    public synchronized void print(String format, Object... args) {
        System.out.println("\r" + format(format, args));
    }

    /**
     * Prints a JSONObject
     */
    public synchronized void printJsonObject(JsonObject object) {
        System.out.println("\r" + object.encodePrettily());
    }

    /**
     * Prints a JSONArray
     */
    public synchronized void printJsonArray(JsonArray array) {
        System.out.println("\r" + array.encodePrettily());
    }

    /**
     * Prints a message line preceded by a \r.
     * This hack is needed to make sure that the message is printed at the beginning
     * of line.
     */
    public synchronized void printLine(String format, Object... args) {
        System.out.println("\r" + format(format, args));
    }

    @SuppressFBWarnings(value = "FORMAT_STRING_MANIPULATION",
            justification = "Callers that pass params pass a constant format; a message without params is never used as a format")
    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }

    public synchronized void startProgress(String label) {
        progress = new ConsoleProgressBar(label);
    }

    /**
     * The value is rounded to the nearest whole number; for example, 42.5 becomes 43. The call is
     * ignored while no bar is active.
     */
    public synchronized void updateProgress(double value) {
        if (progress != null) {
            progress.setProgress(Math.round(value));
        }
    }

    /**
     * Needs a prior startProgress. It forces the bar to 100, closes it and clears the field, so
     * later updateProgress calls do nothing until a new bar starts.
     */
    public synchronized void finishProgress() {
        progress.setProgress(100);
        progress.close();
        progress = null;
    }

    /**
     * The exception message is always printed. Only FAILED_TESTS with a report name adds the log
     * path from Report.getLogPath. An error code that fromValue does not recognize yields null and
     * prints just the message.
     */
    public void handleError(ApiException exception) {
        ErrorCode code = ErrorCode.fromValue(exception.getErrorCode());
        printLine("%s", exception.getMessage());
        if (code != null) {
            switch (code) {
                case FAILED_TESTS -> {
                    if (exception.getReportName() != null) {
                        Path path = Report.getLogPath(exception.getReportName());
                        printLine("Check '%s' for more details", path.toString());
                    }
                }
            }
        }
    }

    /**
     * The version status is shown once before the loop. The prompt is the current menu's name
     * followed by ">". A null line ends the loop, and blank lines are skipped. Errors from a
     * command are printed and the loop continues.
     */
    public void runInteractive(ConsoleMenu menu) {
        interactive = true;
        OnPremNodeConfig config = CliApi.getAppVersion(this);
        if (config != null) {
            menu.showVersionStatus(config);
        } else {
            printLine("Cannot get current version from server");
        }
        while (!closed) {
            String line = LineInput.readPlainLine(menu.getName() + ">");
            if (line == null) {
                break;
            }
            String[] split = LineInput.splitArgs(line);
            if (split.length == 0) {
                continue;
            }
            try {
                Loggers.cliLogger.info("Command '{}'", String.join(" ", split));
                // navigate returns the menu to prompt from next, so moving into a submenu carries
                // over to the following lines.
                menu = menu.navigate(split, 0);
            } catch (ApiException e) {
                handleError(e);
            } catch (Exception e) {
                printLine(e.getMessage());
            }
        }
    }

    /**
     * Same version check as runInteractive, then exactly one navigation over the given arguments;
     * the menu it returns is ignored.
     */
    public void runCommand(ConsoleMenu menu, String[] split) {
        OnPremNodeConfig config = CliApi.getAppVersion(this);
        if (config != null) {
            menu.showVersionStatus(config);
        } else {
            printLine("Cannot get current version from server");
        }
        try {
            Loggers.cliLogger.info("Command '{}'", String.join(" ", split));
            menu.navigate(split, 0);
        } catch (ApiException e) {
            handleError(e);
        } catch (Exception e) {
            printLine(e.getMessage());
        }
    }

    /**
     * A successful launch ends this process with status 0. Either failure from launch is rethrown
     * as IllegalStateException.
     */
    public void startUpdater() {
        try {
            updater.launch(FeActionSource.CLI);
            System.exit(0);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Cannot start updater");
        }
    }

    /**
     * The HTTP verb follows the overload: a parameter list sends GET, an endpoint alone sends
     * DELETE and a JSON payload sends PATCH.
     */
    public void sendRequest(String endPoint, List<ZalnetiaPair<String, String>> params, BodyHandler handler) {
        connection.get(endPoint, params, handler);
    }

    public void sendRequest(String endPoint, BodyHandler handler) {
        connection.delete(endPoint, handler);
    }

    public void sendRequest(String endPoint, JsonObject payload, BodyHandler handler) {
        connection.patch(endPoint, payload, handler);
    }

    /**
     * Without a payload this goes through put. With a payload it is a POST.
     */
    public void sendMessage(String endPoint, BodyHandler handler) {
        connection.put(endPoint, handler);
    }

    public void sendMessage(String endPoint, JsonObject payload, BodyHandler handler) {
        connection.post(endPoint, payload, handler);
    }

    /**
     * Returns the path that connection.download reports.
     */
    public Path downloadFile(String url, List<ZalnetiaPair<String, String>> params,
                             Path outputPath) {
        return connection.download(url, params, outputPath);
    }

    /**
     * Besides closing the connection, this sets closed, so the interactive loop stops before
     * reading another line.
     */
    public void shutdown() {
        connection.close();
        closed = true;
    }
    @Override
    public void close() {
        LineInput.closeTerminal();
        connection.close();
    }

    public static void main(String[] args) {
        Loggers.cliLogger.info("Starting CLI in interactive mode");
        int port = PortConfig.getBackendPort();
        try (CLIClient client = new CLIClient(port)) {
            // Any program arguments are run as one command; with none, the interactive loop starts
            // at the root menu.
            if (args.length > 0) {
                client.runCommand(new RootMenu(client), args);
            } else {
                client.runInteractive(new RootMenu(client));
            }
        }
    }
    
    public boolean isInteractive() {
        return interactive;
    }
    
    public boolean isVersionKnown() {
        return versionKnown;
    }
    
    /**
     * These setters let other code change the flags that isReady and callers read after
     * construction; initialized is not read anywhere in this class.
     */
    public void setVersionKnown(boolean versionKnown) {
        this.versionKnown = versionKnown;
    }
    
    public boolean isUpdatePending() {
        return updatePending;
    }
    
    public void setUpdatePending(boolean pending) {
        this.updatePending = pending;
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
