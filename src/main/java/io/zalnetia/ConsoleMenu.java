/*
 * Base class for console menus: it interprets one token of a split command line and either enters
 * a sub-menu, runs a session or agent action, or reports that it does not know the command.
 * navigate reads the token at the given level and, when more tokens follow, passes the same array
 * with level + 1 to the sub-menu it builds, so a full path such as "settings cache show" is
 * resolved one menu per token. The CLIClient flags isReady, isVersionKnown, isUpdatePending and
 * isInitialized decide which commands are allowed. The login, logout, session, lock and unlock
 * actions update those flags. LineInput.setGroup is set to match whichever menu becomes current,
 * and subclasses supply the group type, name and help pairs.
 */
package io.zalnetia;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.ZalnetiaEnv;
import io.zalnetia.common.model.ClientSource;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.FeCredentials;
import io.zalnetia.common.model.OnPremNodeConfig;
import io.zalnetia.common.model.OtpSetup;
import io.zalnetia.common.model.SignedRequest;
import io.zalnetia.common.model.UserAccount;
import io.zalnetia.common.model.ValueHolder;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for all menus
 */
public abstract class ConsoleMenu {

    /**
     * Joins path segments in joinPath; a single shared constant keeps every menu's paths
     * consistent.
     */
    private static final String PATH_SEPARATOR = "/";

    /**
     * One client instance is handed to every menu that navigate creates, so session flags set in
     * one menu are visible to all of them.
     */
    protected CLIClient client;

    public ConsoleMenu(CLIClient client) {
        this.client = client;
    }

    /**
     * The group type labels the printHelp header, picks the parent menu that 'exit' returns to,
     * and selects the update hint in showVersionStatus.
     */
    public abstract GroupType getGroupType();

    public abstract String getName();

    /**
     * Must be a flat list alternating command and description: even index is the command, odd
     * index its description. Because printHelp uses size / 2 pairs, a trailing unpaired item is
     * ignored.
     */
    protected abstract List<String> getHelpItems();

    /**
     * For example, joinPath("a", "b", "c") gives "a/b/c", and a single item is returned unchanged.
     */
    protected String joinPath(String... items) {
        return String.join(PATH_SEPARATOR, items);
    }

    /**
     * Works in two passes: first it finds the longest command and the longest description, then it
     * pads every entry to those widths so the colons line up. For example, the items ["login",
     * "Log in", "help", "Show help"] give widths 5 and 9, and the first row prints as "  login :
     * Log in   ". An empty list prints only the header line.
     */
    @SuppressFBWarnings(value = "FORMAT_STRING_MANIPULATION", justification = "The only non-constant part of the formats is an int column width")
    public void printHelp() {

        List<String> helpItems = getHelpItems();
        // This is the number of command/description pairs. With 5 items it is 2, and the fifth
        // item is never read.
        int itemCount = helpItems.size() / 2;
        int commandWidth = 0;
        int descrWidth = 0;

        // Calc the width for columns
        for (int n = 0; n < itemCount; ++n) {
            int w = helpItems.get(2 * n).length();
            if (w > commandWidth) {
                commandWidth = w;
            }
            w = helpItems.get(2 * n + 1).length();
            if (w > descrWidth) {
                descrWidth = w;
            }
        }

        // Print commands and descriptions
        client.print(getGroupType().toString() + " commands");
        for (int n = 0; n < itemCount; ++n) {
            // The width is built into the format string, and the "-" flag pads on the right so
            // each column is left-aligned.
            String command = String.format("%-" + commandWidth + "s", helpItems.get(2 * n));
            String descr = String.format("%-" + descrWidth + "s", helpItems.get(2 * n + 1));
            client.print("  " + command + " : " + descr);
        }
    }

    /**
     * Returns the menu to continue from: this menu to stay, a new sub-menu to move into, whatever
     * a deeper navigate returned, or null when this level does not recognise the token so the
     * caller can handle it. navigation holds all the tokens and level indexes the current one, so
     * level must be below navigation.length.
     */
    public ConsoleMenu navigate(String[] navigation, int level) {

        String commandStr = navigation[level].toLowerCase();

        // Counts the tokens after the current one. For ["settings", "cache", "show"] at level 0
        // this is 2, so settings descends rather than just opening its menu.
        int paramCount = navigation.length - level - 1;
        ConsoleMenu nextMenu = null;
        switch (commandStr) {
            case "analytics":
                // Entering a sub-menu needs a ready session; otherwise getSessionStateMessage
                // explains whether to log in or unlock, and the menu stays put.
                if (client.isReady()) {
                    LineInput.setGroup(GroupType.ANALYTICS);
                    // With trailing tokens, the sub-menu resolves them itself, and its result,
                    // which may be null, becomes this call's result.
                    if (paramCount > 0) {
                        nextMenu = new AnalyticsCommand(client).navigate(navigation, level + 1);
                    } else {
                        // In an interactive session the sub-menu is returned and becomes current.
                        // Otherwise it is handed to client.runInteractive and this menu remains
                        // current.
                        if (client.isInteractive()) {
                            nextMenu = new AnalyticsCommand(client);
                        } else {
                            client.runInteractive(new AnalyticsCommand(client));
                            nextMenu = this;
                        }
                    }
                } else {
                    client.printLine(getSessionStateMessage());
                    nextMenu = this;
                }
                break;

            case "browse-data":
                if (client.isReady()) {
                    LineInput.setGroup(GroupType.BROWSE_DATA);
                    if (paramCount > 0) {
                        nextMenu = new BrowseDataCommand(client).navigate(navigation, level + 1);
                    } else {
                        if (client.isInteractive()) {
                            nextMenu = new BrowseDataCommand(client);
                        } else {
                            client.runInteractive(new BrowseDataCommand(client));
                            nextMenu = this;
                        }
                    }
                } else {
                    client.printLine(getSessionStateMessage());
                    nextMenu = this;
                }
                break;

            case "trash":
                if (client.isReady()) {
                    LineInput.setGroup(GroupType.TRASH);
                    if (paramCount > 0) {
                        nextMenu = new TrashCommand(client).navigate(navigation, level + 1);
                    } else {
                        if (client.isInteractive()) {
                            nextMenu = new TrashCommand(client);
                        } else {
                            client.runInteractive(new TrashCommand(client));
                            nextMenu = this;
                        }
                    }
                } else {
                    client.printLine(getSessionStateMessage());
                    nextMenu = this;
                }
                break;

            case "settings":
                // Settings is gated only on the session not being locked, so it is reachable
                // without logging in, unlike the groups gated on isReady.
                if (!client.isUpdatePending()) {
                    LineInput.setGroup(GroupType.SETTINGS);
                    if (paramCount > 0) {
                        nextMenu = new SettingsMenu(client).navigate(navigation, level + 1);
                    } else {
                        if (client.isInteractive()) {
                            nextMenu = new SettingsMenu(client);
                        } else {
                            client.runInteractive(new SettingsMenu(client));
                            nextMenu = this;
                        }
                    }
                } else {
                    client.printLine("Your session is locked. Please, run the 'unlock' command");
                    nextMenu = this;
                }
                break;

            case "on-prem":
                if (client.isReady()) {
                    LineInput.setGroup(GroupType.ON_PREM);
                    if (paramCount > 0) {
                        nextMenu = new OnPremCommand(client).navigate(navigation, level + 1);
                    } else {
                        if (client.isInteractive()) {
                            nextMenu = new OnPremCommand(client);
                        } else {
                            client.runInteractive(new OnPremCommand(client));
                            nextMenu = this;
                        }
                    }
                } else {
                    client.printLine(getSessionStateMessage());
                    nextMenu = this;
                }
                break;

            case "volume":
                if (client.isReady()) {
                    LineInput.setGroup(GroupType.VOLUME);
                    if (paramCount > 0) {
                        nextMenu = new VolumeCommand(client).navigate(navigation, level + 1);
                    } else {
                        if (client.isInteractive()) {
                            nextMenu = new VolumeCommand(client);
                        } else {
                            client.runInteractive(new VolumeCommand(client));
                            nextMenu = this;
                        }
                    }
                } else {
                    client.printLine(getSessionStateMessage());
                    nextMenu = this;
                }
                break;

            case "data-synchronizer":
                if (client.isReady()) {
                    LineInput.setGroup(GroupType.DATA_SYNC);
                    if (paramCount > 0) {
                        nextMenu = new DataSyncCommand(client).navigate(navigation, level + 1);
                    } else {
                        if (client.isInteractive()) {
                            nextMenu = new DataSyncCommand(client);
                        } else {
                            client.runInteractive(new DataSyncCommand(client));
                            nextMenu = this;
                        }
                    }
                } else {
                    client.printLine(getSessionStateMessage());
                    nextMenu = this;
                }
                break;

            // App-version has no session check at all, so version commands work before login.
            case "app-version":
                LineInput.setGroup(GroupType.APP_VERSION);
                if (paramCount > 0) {
                    nextMenu = new AppVersionCommand(client).navigate(navigation, level + 1);
                } else {
                    if (client.isInteractive()) {
                        nextMenu = new AppVersionCommand(client);
                    } else {
                        client.runInteractive(new AppVersionCommand(client));
                        nextMenu = this;
                    }
                }
                break;

            case "rollback":
                if (client.isReady()) {
                    LineInput.setGroup(GroupType.ROLLBACK);
                    if (paramCount > 0) {
                        nextMenu = new RollbackMenu(client).navigate(navigation, level + 1);
                    } else {
                        if (client.isInteractive()) {
                            nextMenu = new RollbackMenu(client);
                        } else {
                            client.runInteractive(new RollbackMenu(client));
                            nextMenu = this;
                        }
                    }
                } else {
                    client.printLine(getSessionStateMessage());
                    nextMenu = this;
                }
                break;

            case "login": {
                    // Everything after "login" is parsed as options, and only the boolean
                    // --recovery-code is declared for validation.
                    CommandArgs cmdArgs = CommandArgs.parse(navigation, level + 1);
                    cmdArgs.validate(
                        "--recovery-code", ParamType.BOOLEAN_TYPE
                    );
                    doLogin(cmdArgs);
                    nextMenu = this;
                }
                break;

            case "logout":
                // A successful logout always returns a fresh RootMenu, even when it was issued
                // from inside a sub-menu.
                if (!client.isUpdatePending()) {
                    CommandArgs cmdArgs = CommandArgs.parse(navigation, level + 1);
                    cmdArgs.validate();    // no params
                    doLogout();
                    LineInput.setGroup(GroupType.ROOT);
                    nextMenu = new RootMenu(client);
                } else {
                    client.printLine("Your session is locked. Please, run the 'unlock' command");
                    nextMenu = this;
                }
                break;

            case "lock-session":
                // Locking needs a ready session, so an already locked session gets the "locked"
                // message from getSessionStateMessage instead of a second lock request.
                if (client.isReady()) {
                    CommandArgs cmdArgs = CommandArgs.parse(navigation, level + 1);
                    cmdArgs.validate();    // no params
                    doLock();
                } else {
                    client.printLine(getSessionStateMessage());
                }
                nextMenu = this;
                break;

            case "unlock-session":
                // Unlocking only makes sense when logged in and locked. The message names
                // whichever condition failed, and the not-logged-in case is checked first.
                if (!client.isVersionKnown() || !client.isUpdatePending()) {
                    client.printLine(!client.isVersionKnown() ? "You are not logged in. Please, run the 'login' command"
                            : "Your session is already unlocked");
                } else {
                    CommandArgs cmdArgs = CommandArgs.parse(navigation, level + 1);
                    cmdArgs.validate();    // no params
                    doUnlock();
                }
                nextMenu = this;
                break;

            case "session": {
                    // Session is not gated, because doSession is what refreshes the logged-in and
                    // locked flags from the agent.
                    CommandArgs cmdArgs = CommandArgs.parse(navigation, level + 1);
                    cmdArgs.validate(
                        "--json-output", ParamType.BOOLEAN_TYPE
                    );
                    doSession(cmdArgs);
                }
                nextMenu = this;
                break;

            case "quit":
                {
                    CommandArgs cmdArgs = CommandArgs.parse(navigation, level + 1);
                    cmdArgs.validate();    // no params
                    quit();
                    nextMenu = this;
                }
                break;

            case "help": {
                    CommandArgs cmdArgs = CommandArgs.parse(navigation, level + 1);
                    cmdArgs.validate();    // no params
                    printHelp();
                    nextMenu = this;
                }
                break;

            case "exit": {
                    CommandArgs cmdArgs = CommandArgs.parse(navigation, level + 1);
                    cmdArgs.validate();    // no params
                }
                // This is reset and then reassigned by every branch of the inner switch, including
                // default.
                nextMenu = null;
                // Maps the current group to its parent menu. For example, 'exit' in CACHE returns
                // to SettingsMenu and 'exit' in SOURCES returns to DataSyncCommand, while 'exit'
                // at ROOT quits like 'quit'.
                switch (getGroupType()) {
                    case ROOT:
                        quit();
                        nextMenu = this;
                        break;
                    case IMMUTABILITY:
                    case VERSIONING:
                        LineInput.setGroup(GroupType.BROWSE_DATA);
                        nextMenu = new BrowseDataCommand(client);
                        break;
                    case ADVANCED:
                    case FILE_SYSTEM:
                    case S3_API:
                    case CACHE:
                        LineInput.setGroup(GroupType.SETTINGS);
                        nextMenu = new SettingsMenu(client);
                        break;
                    case CERTIFICATES:
                        LineInput.setGroup(GroupType.ON_PREM);
                        nextMenu = new OnPremCommand(client);
                        break;
                    case SOURCES:
                        LineInput.setGroup(GroupType.DATA_SYNC);
                        nextMenu = new DataSyncCommand(client);
                        break;
                    default:
                        LineInput.setGroup(GroupType.ROOT);
                        nextMenu = new RootMenu(client);
                        break;
                }
                break;

            case "restart":
                {
                    CommandArgs cmdArgs = CommandArgs.parse(navigation, level + 1);
                    cmdArgs.validate(
                        "--force", ParamType.BOOLEAN_TYPE
                    );
                    // Restart is only recognised once the client is initialized, a flag set in
                    // showVersionStatus; before that the user sees the same message as for an
                    // unknown command.
                    if (client.isInitialized()) {
                        doRestart(cmdArgs);
                    } else {
                        client.printLine("Unknown command '%s'", commandStr);
                    }
                    nextMenu = this;
                }
                break;
            case "stop":
                {
                    CommandArgs cmdArgs = CommandArgs.parse(navigation, level + 1);
                    cmdArgs.validate(
                        "--force", ParamType.BOOLEAN_TYPE
                    );
                    doStop(cmdArgs);
                    nextMenu = this;    // in case not stopped
                }
                break;
            case "peers":
                {
                    CommandArgs cmdArgs = CommandArgs.parse(navigation, level + 1);
                    // Peers exists only in dev mode. Outside it the command reads as unknown and
                    // its arguments are not validated.
                    if (ZalnetiaEnv.DEV_MODE.asBool()) {
                        cmdArgs.validate(
                            "--json-output", ParamType.BOOLEAN_TYPE
                        );
                        doPeers(cmdArgs);
                    } else {
                        client.printLine("Unknown command '%s'", commandStr);
                    }
                    nextMenu = this;
                }
                break;
            default:
                // Null tells the caller this menu did not handle the token.
                nextMenu = null;
        }

        return nextMenu;
    }

    /**
     * Takes one of three paths: report an existing login, wait on a login already under way from a
     * saved session, or prompt for credentials and call /api/login. A TFA_REQUIRED error diverts
     * to handleTwoFactor with the same username and hash.
     */
    private void doLogin(CommandArgs cmdArgs) {
        UserAccount user = CliApi.getCurrentUser(client);

        // Check if 2FA recovery is requested
        Boolean twoFactorRecovery = cmdArgs.getOrNull("--recovery-code");

        if (user != null) {
            client.print("You are already logged in");
            // do we really need this
            client.setVersionKnown(true);
        } else if (CliApi.isLoginInProgress(client)) {
            client.printLine("Logging in with the saved session. Please, wait");
        } else {
            // A null from readLine or readSecret means the user cancelled, so the method returns
            // without sending anything.
            String username = LineInput.readLine("Username");
            if (username == null) {
                return;     // cancelled
            }

            String pwdStr = LineInput.readSecret("Password");
            if (pwdStr == null) {
                return;     // cancelled
            }

            // A hash of the username concatenated with the password is sent in place of the
            // password. The same hash is reused by the two-factor step.
            String authHash = HashUtil.hash(username + pwdStr);
            FeCredentials credentials = new FeCredentials(username, authHash);

            // Send request to login
            try {
                AtomicReference<UserAccount> loggedInUser = new AtomicReference<>();
                client.sendMessage("/api/login", credentials.toJson(),
                        msg -> loggedInUser.set(new UserAccount(msg.toJsonObject())));

                // This relies on sendMessage running the reply handler before it returns; if the
                // handler ran later, loggedInUser would still be null when passed to waitForMigrations.
                client.waitForMigrations(loggedInUser.get());

                client.print("You are now logged in");
                // do we really need this
                client.setVersionKnown(true);
            } catch (ApiException e) {
                // Only error codes that fromValue recognises are inspected. Unknown codes, and
                // every known code except TFA_REQUIRED, are rethrown to the caller.
                ErrorCode error = ErrorCode.fromValue(e.getErrorCode());
                if (error == null) {
                    throw e;
                }

                switch (error) {
                    case TFA_REQUIRED:
                        // The error response body carries the two-factor challenge, and it is
                        // parsed as JSON for SignedRequest.
                        handleTwoFactor(username, authHash, new JsonObject(e.getResponseBody()), twoFactorRecovery == Boolean.TRUE);
                        break;
                    default:
                        throw e;
                }
            }
        }
    }

    /**
     * Shows a prompt suited to the challenge's method, reads the code, and posts it with the
     * challenge nonce and the login hash to /api/2fa/verify, then completes the login like
     * doLogin. msgStr is the parsed error body from the failed login.
     */
    private void handleTwoFactor(String username, String authHash, JsonObject msgStr, boolean recoveryCode) {

        SignedRequest signedRequest = new SignedRequest(msgStr);
        // Recovery codes are refused for the "email" method before any prompt is shown, so nothing
        // is sent.
        if (recoveryCode) {
            if (signedRequest.getMethod().equals("email")) {
                client.printLine("Recovery codes not applicable with email 2FA");
                return;
            }
        }

        // Only "email" and "totp" get specific wording; any other method string gets the generic
        // prompt.
        switch (signedRequest.getMethod()) {
            case "email":
                client.print("\nPlease enter the Two-Factor Authentication code sent to your email.");
                break;
            case "totp":
                client.print("\nPlease enter the code from your MFA device.");
                break;
            default:
                client.print("\nPlease enter the Two-Factor Authentication code sent to your configured method.");
                break;
        }

        String code = CliPrompts.promptVerificationCode(client);
        if (code == null) {
            return;     // cancelled
        }

        // The nonce from the server's challenge is returned with the entered code and the original
        // hash, and recoveryCode tells the server which kind of code was typed.
        OtpSetup twoFactorData = new OtpSetup(username, signedRequest.getNonce(), code, authHash, recoveryCode);

        AtomicReference<UserAccount> loggedInUser = new AtomicReference<>();
        client.sendMessage("/api/2fa/verify", twoFactorData.toJson(),
                msg -> loggedInUser.set(new UserAccount(msg.toJsonObject())));
        // Same reliance as in doLogin: the reply handler must have filled loggedInUser by the time
        // sendMessage returns.
        client.waitForMigrations(loggedInUser.get());

        client.print("You are now logged in");
        // do we really need this
        client.setVersionKnown(true);
    }

    /**
     * The confirmation is printed by the reply handler, and the local logged-in flag is cleared
     * right after the request is sent. When no user is logged in, only a message is printed.
     */
    private void doLogout() {

        UserAccount user = CliApi.getCurrentUser(client);
        if (user != null) {
            // Send request to logout
            client.sendMessage("/api/logout", null, reply -> client.print("You are now logged out"));

            // do we really need this
            client.setVersionKnown(false);
        } else {
            client.print("You are not logged in");
        }
    }

    /**
     * --force skips the confirmation. Otherwise only an explicit yes proceeds, since confirm
     * defaults to false.
     */
    private void doRestart(CommandArgs cmdArgs) {
        Boolean force = cmdArgs.getOrNull("--force");
        if (force == Boolean.TRUE || LineInput.confirm("Do you really want to restart the storage agent", false) == Boolean.TRUE) {
            client.sendMessage("/api/restart", null, reply -> client.print("Storage agent has been restarted"));
        }
    }

    private void doStop(CommandArgs cmdArgs) {
        Boolean force = cmdArgs.getOrNull("--force");
        if (force == Boolean.TRUE || LineInput.confirm("Do you really want to stop the storage agent", false) == Boolean.TRUE) {
            client.sendMessage("/api/stop", null, reply -> {
                client.print("Storage agent has been stopped");
                // The client is shut down only from the stop reply handler, after the agent has
                // acknowledged the stop request.
                client.shutdown();
            });
        }
    }

    /**
     * With --json-output the raw /api/peers array is printed. Otherwise CliApi.listPeers builds a
     * four-column table, and each ClientSource appends its own row.
     */
    private void doPeers(CommandArgs cmdArgs) {

        Boolean jsonOutput = cmdArgs.getOrNull("--json-output");
        if (jsonOutput == Boolean.TRUE) {
            client.sendRequest("/api/peers", (List) null, reply -> {
                    client.printJsonArray(reply.toJsonArray());
            });
        } else {
            List<ClientSource> sources = CliApi.listPeers(client);
            TextTable table = new TextTable(4);
            table.addCell("URI").addCell("Source").addCell("Address").addCell("Creation date").endRow();
            sources.forEach(volume -> volume.appendRow(table));
            client.print(table.toString());
        }
    }

    /**
     * Resynchronises the local flags with the agent: version-known becomes whether a user is
     * logged in, and update-pending mirrors the session's lock state. The lock flag is left
     * untouched when nobody is logged in.
     */
    private void doSession(CommandArgs cmdArgs) {
        Boolean jsonOutput = cmdArgs.getOrNull("--json-output");
        UserAccount user = CliApi.getCurrentUser(client);
        client.setVersionKnown(user != null);
        if (user != null) {
            client.setUpdatePending(user.isSessionLocked());
        }
        if (user == null) {
            client.print("You are not logged in");
        } else if (jsonOutput == Boolean.TRUE) {
            client.printJsonObject(user.toJson());
        } else {
            client.print(user.toString());
        }
    }

    /**
     * Both locked branches set update-pending so navigate starts blocking the gated menus. In the
     * already-locked case this also repairs a local flag that had drifted from the server.
     */
    private void doLock() {
        UserAccount user = CliApi.getCurrentUser(client);
        if (user == null) {
            client.print("You are not logged in. Please, run the 'login' command");
        } else if (user.isSessionLocked()) {
            client.print("Your session is already locked");
            client.setUpdatePending(true);
        } else {
            // The flag is set right after sendMessage, while the confirmation text comes from the
            // reply handler.
            client.sendMessage("/api/lock", null, reply -> client.print("Your session is now locked"));
            client.setUpdatePending(true);
        }
    }

    /**
     * Unlocking re-authenticates with the password. The hash is built from the account's email
     * plus the password, not from a typed username as in doLogin, and it is wrapped in a
     * ValueHolder for /api/unlock.
     */
    private void doUnlock() {
        UserAccount user = CliApi.getCurrentUser(client);
        if (user == null) {
            client.print("You are not logged in. Please, run the 'login' command");
        } else if (!user.isSessionLocked()) {
            client.print("Your session is already unlocked");
            client.setUpdatePending(false);
        } else {
            String pwdStr = LineInput.readSecret("Password");
            if (pwdStr == null) {
                return;     // cancelled
            }
            String authHash = HashUtil.hash(user.getEmail() + pwdStr);
            ValueHolder pwd = new ValueHolder(authHash);
            client.sendMessage("/api/unlock", pwd.toJson(), reply -> client.print("Your session is now unlocked"));

            // Clearing update-pending lets navigate allow the gated sub-menus again.
            client.setUpdatePending(false);
        }
    }

    /**
     * Branches in priority order: a non-null secret key is printed with a contact message, and
     * nothing else is shown. Failing that, an enabled status announces the version and gives one
     * of three hints. The client's initialized flag is always updated from the status's read-only
     * flag first.
     */
    public void showVersionStatus(OnPremNodeConfig status) {

        boolean nodeStatus = status.isEnabled();
        boolean secure = status.isSecure();
        String secretKey = status.getSecretKey();

        // isInitialized later decides whether 'restart' is accepted in navigate.
        client.setInitialized(status.isReadOnly());

        if (secretKey != null) {
            client.printLine("%s", secretKey);
            client.printLine("Please contact us so we can help you fix the issue.\nhttps://vendor.example/company/contact-us/");
        } else if (nodeStatus) {
            client.print("Version %s is available", status.getUrl());
            if (secure) {
                client.print("Please download it from %s and re-install the storage agent", status.getAccessKey());
            } else if (getGroupType() == GroupType.APP_VERSION) {
                client.print("Run the 'update' command to keep your storage agent up-to-date");
            } else {
                client.print("Run the 'app-version update' command to keep your storage agent up-to-date");
            }
        }
    }

    /**
     * Protected so subclasses can change quit. Both 'quit' and 'exit' at root end up here.
     */
    protected void quit() {
        client.shutdown();
    }

    /**
     * Used whenever isReady fails: not knowing the version is treated as logged out, and otherwise
     * the session is assumed to be locked.
     */
    private String getSessionStateMessage() {
        return !client.isVersionKnown() ? "You are not logged in. Please, run the 'login' command"
                : "Your session is locked. Please, run the 'unlock' command";
    }

}
