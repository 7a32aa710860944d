/*
 * Implements the browse-data console menu, which works on live objects and on background user
 * actions. navigate lowercases the command word, parses and validates the flags that follow it,
 * and hands them to one private handler per command; "versioning" and "immutability" open or
 * forward to sub-menus instead. Handlers normalize paths and either send a request through
 * client.sendMessage with a callback that prints once the response arrives, or call CliApi helpers
 * that return a model object to print at once. The list command turns its flags into state-filter
 * sets and carries paging markers base64-encoded on the command line. The progress and history
 * commands query all three action types when no type flag is given.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.LineInput;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.object.FeObjectCachedState;
import io.zalnetia.common.model.object.FeObjectImmutabilityState;
import io.zalnetia.common.model.object.FeObjectRehydrationState;
import io.zalnetia.common.model.object.FeObjectTransitState;
import io.zalnetia.common.model.object.ObjectIdContainer;
import io.zalnetia.common.model.object.ObjectIdReference;
import io.zalnetia.common.model.object.ObjectListQuery;
import io.zalnetia.common.model.object.ObjectPage;
import io.zalnetia.common.model.object.ObjectHandle;
import io.zalnetia.common.model.object.ObjectRef;
import io.zalnetia.common.model.object.ObjectTarget;
import io.zalnetia.common.model.object.StoredObject;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.model.userActions.progress.UserActionProgress;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonArray;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Menu for the browse-data group; it declares no fields and uses the client inherited from
 * ConsoleMenu for every request and every printed line.
 */
public class BrowseDataCommand extends ConsoleMenu {
    public BrowseDataCommand(CLIClient client) {
        super(client);
    }

    @Override
    public GroupType getGroupType() {
        return GroupType.BROWSE_DATA;
    }

    @Override
    public String getName() {
        return this.joinPath("browse-data");
    }

    /**
     * Runs the command at the given index, or descends into a nested menu.
     */
    @Override
    public ConsoleMenu navigate(String[] cmds, int index) {
        // The base class gets the first chance at the token; a non-null result means it produced
        // the next menu, so local dispatch is skipped entirely.
        ConsoleMenu nested_menu = super.navigate(cmds, index);
        if (nested_menu != null) {
            return nested_menu;
        }

        // Only the command word is lowercased, so "LIST" and "list" match the same case, while
        // flag names keep their exact spelling (for example "--uploadEnqueued").
        String cmd = cmds[index].toLowerCase();
        // True when the command word is the last token, e.g. cmds ["browse-data","versioning"]
        // with index 1 gives 2 >= 2; only the two sub-menu cases read it, to choose between
        // entering the sub-menu and forwarding the remaining tokens.
        boolean shouldRun = index + 1 >= cmds.length;
        switch (cmd) {
            case "list" -> {
                // Parsing starts at index + 1 so the command word itself is not read as an
                // argument; each case declares its full set of accepted flags and their types
                // before its handler reads any of them.
                CommandArgs args = CommandArgs.parse(cmds, index + 1);
                args.validate(
                    "--path", ParamType.STRING_TYPE,
                    "--backwards", ParamType.BOOLEAN_TYPE,
                    "--max-elements", ParamType.INTEGER_TYPE,
                    "--marker", ParamType.STRING_TYPE,
                    "--prefix", ParamType.STRING_TYPE,
                    "--cached", ParamType.BOOLEAN_TYPE,
                    "--not-cached", ParamType.BOOLEAN_TYPE,
                    "--uploading", ParamType.BOOLEAN_TYPE,
                    "--uploadEnqueued", ParamType.BOOLEAN_TYPE,
                    "--downloading", ParamType.BOOLEAN_TYPE,
                    "--downloadEnqueued", ParamType.BOOLEAN_TYPE,
                    "--undone", ParamType.BOOLEAN_TYPE,
                    "--in-progress", ParamType.BOOLEAN_TYPE,
                    "--complete", ParamType.BOOLEAN_TYPE,
                    "--immutable", ParamType.BOOLEAN_TYPE,
                    "--immutable-by-action", ParamType.BOOLEAN_TYPE,
                    "--immutable-by-policy", ParamType.BOOLEAN_TYPE,
                    "--immutable-by-s3-lock", ParamType.BOOLEAN_TYPE,
                    "--json-output", ParamType.BOOLEAN_TYPE);
                listObjects(args);
            }
            case "show" -> {
                CommandArgs args = CommandArgs.parse(cmds, index + 1);
                args.validate(
                    "--path", ParamType.STRING_TYPE,
                    "--json-output", ParamType.BOOLEAN_TYPE);
                showObject(args);
            }
            case "rehydrate" -> {
                CommandArgs args = CommandArgs.parse(cmds, index + 1);
                args.validate("--path", ParamType.STRING_TYPE);
                rehydrateObject(args);
            }
            case "download" -> {
                CommandArgs args = CommandArgs.parse(cmds, index + 1);
                args.validate("--path", ParamType.STRING_TYPE);
                downloadObject(args);
            }
            case "delete" -> {
                CommandArgs args = CommandArgs.parse(cmds, index + 1);
                args.validate("--path", ParamType.STRING_TYPE);
                deleteObject(args);
            }
            case "progress" -> {
                CommandArgs args = CommandArgs.parse(cmds, index + 1);
                args.validate(
                    "--delete", ParamType.BOOLEAN_TYPE,
                    "--rehydrate", ParamType.BOOLEAN_TYPE,
                    "--download", ParamType.BOOLEAN_TYPE,
                    "--path", ParamType.STRING_TYPE,
                    "--json-output", ParamType.BOOLEAN_TYPE);
                showProgress(args);
            }
            case "history" -> {
                CommandArgs args = CommandArgs.parse(cmds, index + 1);
                args.validate(
                    "--delete", ParamType.BOOLEAN_TYPE,
                    "--rehydrate", ParamType.BOOLEAN_TYPE,
                    "--download", ParamType.BOOLEAN_TYPE,
                    "--action-id", ParamType.STRING_TYPE,
                    "--error-log", ParamType.BOOLEAN_TYPE,
                    "--json-output", ParamType.BOOLEAN_TYPE);
                showHistory(args);
            }
            case "abort" -> {
                CommandArgs args = CommandArgs.parse(cmds, index + 1);
                args.validate(
                    "--download", ParamType.BOOLEAN_TYPE,
                    "--delete", ParamType.BOOLEAN_TYPE,
                    "--path", ParamType.STRING_TYPE);
                abortAction(args);
            }
            case "versioning" -> {
                // The input group is switched before the sub-menu is created, whichever branch
                // follows.
                LineInput.setGroup(GroupType.VERSIONING);
                if (shouldRun) {
                    // In an interactive session the new menu is returned so the caller makes it
                    // current; otherwise runInteractive starts a session for it, and control then
                    // falls through to return this.
                    if (client.isInteractive()) {
                        return new VersioningCommand(client);
                    }

                    client.runInteractive(new VersioningCommand(client));
                } else {
                    // Extra tokens go to the sub-menu, e.g. "versioning <cmd> ..." makes
                    // VersioningCommand navigate from the token after "versioning".
                    return new VersioningCommand(client).navigate(cmds, index + 1);
                }
            }
            case "immutability" -> {
                LineInput.setGroup(GroupType.IMMUTABILITY);
                if (shouldRun) {
                    if (client.isInteractive()) {
                        return new ImmutabilityCommand(client);
                    }

                    client.runInteractive(new ImmutabilityCommand(client));
                } else {
                    return new ImmutabilityCommand(client).navigate(cmds, index + 1);
                }
            }
            // An unknown word only prints a message; the method still returns this, so the current
            // menu stays active.
            default -> client.printLine("Unknown command '%s'", cmd);
        }

        // Every one-shot command ends here, keeping this menu as the current one.
        return this;
    }

    /**
     * Lists objects, optionally in a given path or in root, if path is not provided
     *
     * @param args parsed command arguments
     */
    private void listObjects(CommandArgs args) {
        // A null path is passed to the query unchanged; only a given path is normalized.
        String path = args.getOrNull("--path");
        if (path != null) {
            path = CliPrompts.normalizePath(path);
        }
        boolean backwards = args.getOrDefault("--backwards", false);
        // Left null when absent, so the query carries no limit from this side.
        Integer maxElements = args.getOrNull("--max-elements");
        String marker = args.getOrNull("--marker");
        // The marker accepted here is the base64 form that this method prints, so it is decoded
        // back into the raw UTF-8 marker; a decode failure raised as IllegalArgumentException
        // prints a message and returns before any request is sent.
        if (marker != null) {
            try {
                byte[] x = Base64Codec.decodeBase64(marker);
                marker = new String(x, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                client.printLine("Bad marker format");
                return;
            }
        }

        String prefix = args.getOrNull("--prefix");
        // Each state set holds only the states whose flag is true, e.g. --cached alone gives
        // {CACHED} and no state flags give empty sets; --immutable switches on all three
        // immutability reasons through isImmutableFilter.
        Set<FeObjectImmutabilityState> immutabilityStates = toKeySet(Map.of(
            FeObjectImmutabilityState.IMMUTABLE_BY_ACTION, isImmutableFilter(args, "--immutable-by-action"),
            FeObjectImmutabilityState.IMMUTABLE_BY_POLICY, isImmutableFilter(args, "--immutable-by-policy"),
            FeObjectImmutabilityState.IMMUTABLE_BY_S3_LOCK, isImmutableFilter(args, "--immutable-by-s3-lock")
        ));
        Set<FeObjectCachedState> cachedStates = toKeySet(Map.of(
            FeObjectCachedState.CACHED, args.getOrDefault("--cached", false),
            FeObjectCachedState.NOT_CACHED, args.getOrDefault("--not-cached", false)
        ));
        Set<FeObjectTransitState> transitStates = toKeySet(Map.of(
            FeObjectTransitState.UPLOADING, args.getOrDefault("--uploading", false),
            FeObjectTransitState.UPLOAD_ENQUEUED, args.getOrDefault("--uploadEnqueued", false),
            FeObjectTransitState.DOWNLOADING, args.getOrDefault("--downloading", false),
            FeObjectTransitState.DOWNLOAD_ENQUEUED, args.getOrDefault("--downloadEnqueued", false)
        ));
        Set<FeObjectRehydrationState> rehydrationStates = toKeySet(Map.of(
            FeObjectRehydrationState.UNDONE, args.getOrDefault("--undone", false),
            FeObjectRehydrationState.IN_PROGRESS, args.getOrDefault("--in-progress", false),
            FeObjectRehydrationState.COMPLETED, args.getOrDefault("--complete", false)
        ));
        boolean jsonOutput = args.getOrDefault("--json-output", false);

        // The forward-direction argument is the negation of --backwards, so listing is forward by
        // default; the two nulls leave those query fields unset.
        ObjectListQuery objectListQuery = new ObjectListQuery(
                path, !backwards, maxElements, marker, prefix, null, null,
                immutabilityStates, cachedStates, transitStates, rehydrationStates);
        // The request is asynchronous: jsonOutput is captured by the callback, which formats the
        // response only when it arrives.
        this.client.sendMessage("/api/live-objects/list", objectListQuery.toJson(), (Buffer buffer) -> {
            if (jsonOutput) {
                var jsonObject = buffer.toJsonObject();
                // transform markers to base64
                var nextMarkerForward = jsonObject.getString("nextMarkerForward");
                // Only markers that are present are rewritten, so an absent marker stays absent in
                // the printed JSON, and a present one is shown in the same base64 form that
                // --marker decodes.
                if (nextMarkerForward != null) {
                    jsonObject.put("nextMarkerForward", Base64Codec.encodeBase64(nextMarkerForward.getBytes(StandardCharsets.UTF_8)));
                }
                var nextMarkerBackward = jsonObject.getString("nextMarkerBackward");
                if (nextMarkerBackward != null) {
                    jsonObject.put("nextMarkerBackward", Base64Codec.encodeBase64(nextMarkerBackward.getBytes(StandardCharsets.UTF_8)));
                }
                this.client.printJsonObject(jsonObject);
            } else {
                // The four header cells must match the four cells that appendRow adds for each
                // stored object.
                TextTable tt = new TextTable(4);
                tt.addCell("Name").addCell("Size").addCell("Last modified").addCell("Type").endRow();
                ObjectPage objectList = new ObjectPage(buffer.toJsonObject());
                objectList.getObjects().forEach(stored -> {
                    stored.appendRow(tt, false);
                });

                // markers
                String nextMarkerBackward = objectList.getNextMarkerBackward();
                // Null markers become empty strings so that the one isEmpty test below covers both
                // absent and empty markers.
                if (nextMarkerBackward == null) {
                    nextMarkerBackward = "";
                }
                String nextMarkerForward = objectList.getNextMarkerForward();
                if (nextMarkerForward == null) {
                    nextMarkerForward = "";
                }
                // The marker table is printed only when at least one direction has a marker; both
                // directions are then encoded, even if one of them is empty, so the two columns
                // stay aligned.
                if (!nextMarkerForward.isEmpty() || !nextMarkerBackward.isEmpty()) {
                    // encode markers to base64
                    var nextMarkerBackward64 = Base64Codec.encodeBase64(nextMarkerBackward.getBytes(StandardCharsets.UTF_8));
                    var nextMarkerForward64 = Base64Codec.encodeBase64(nextMarkerForward.getBytes(StandardCharsets.UTF_8));
                    var mt = new TextTable(2);
                    mt.addCell("Prev marker").addCell("Next marker").endRow();
                    mt.addCell(nextMarkerBackward64).addCell(nextMarkerForward64);
                    // The marker table is printed before the object table.
                    this.client.print(mt.toString());
                }
                this.client.print(tt.toString());
            }
        });
    }

    private void showObject(CommandArgs args) {
        // The path is read with get rather than getOrNull, which treats --path as required; the
        // lookup goes through CliApi synchronously and returns the StoredObject.
        String path = CliPrompts.normalizePath(args.get("--path"));
        Boolean jsonOutput = args.getOrNull("--json-output");
        StoredObject result = CliApi.getLiveObjectInfo(client, path);
        // Comparing against Boolean.TRUE with == avoids unboxing, so an absent flag (null) falls
        // into the plain-text branch.
        if (jsonOutput == Boolean.TRUE) {
            client.printJsonObject(result.toJson());
        } else {
            client.print(result.toString());
        }
    }

    /**
     * Builds one immutability filter flag: --immutable alone makes all three reasons true, and
     * otherwise each reason follows its own flag, e.g. only --immutable-by-policy selects just
     * IMMUTABLE_BY_POLICY.
     */
    private static boolean isImmutableFilter(CommandArgs args, String immutabilityReason) {
        if (args.getOrDefault("--immutable", false)) {
            // --immutable selects every immutability reason
            return true;
        }
        return args.getOrDefault(immutabilityReason, false);
    }

    /**
     * Keeps the keys whose value is true and drops the others; an all-false map gives an empty
     * set, and the collected set keeps no particular order.
     */
    private static <K> Set<K> toKeySet(Map<K, Boolean> map) {
        return map.entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Like download and delete below, this sends its own request type to its own endpoint, and the
     * callback only reports that work has started; the state of the action is then shown by
     * progress --rehydrate or history --rehydrate.
     */
    private void rehydrateObject(CommandArgs args) {
        String path = CliPrompts.normalizePath(args.get("--path"));
        ObjectRef objectRef = new ObjectRef(path);
        this.client.sendMessage("/api/live-objects/rehydrate", objectRef.toJsonObject(), (Buffer buffer) -> client.print("Starting to rehydrate object in background"));
    }

    /**
     * Sends an ObjectIdReference built from the normalized path; the callback runs after the
     * server answers.
     */
    private void downloadObject(CommandArgs args) {
        String path = CliPrompts.normalizePath(args.get("--path"));
        ObjectIdReference objectIdReference = new ObjectIdReference(path);
        this.client.sendMessage("/api/live-objects/download",
                objectIdReference.toJson(), (Buffer buffer) -> client.print("Starting to download object in background"));
    }

    /**
     * Sends an ObjectTarget built from the normalized path; the matching status appears under
     * progress --delete or history --delete.
     */
    private void deleteObject(CommandArgs args) {
        String path = CliPrompts.normalizePath(args.get("--path"));
        ObjectTarget objectTarget = new ObjectTarget(path);
        this.client.sendMessage("/api/live-objects/delete", objectTarget.toJsonObject(), (Buffer buffer) -> client.print("Starting to delete object in background"));
    }

    /**
     * Maps the first true flag to its action type, checked in the order download, rehydrate,
     * delete; showProgress calls it only after making sure exactly one flag is true, so the throw
     * covers the all-null case.
     */
    private FeUserActionProgressType progressTypeOf(Boolean download, Boolean rehydrate, Boolean delete) {
        if (download == Boolean.TRUE) return FeUserActionProgressType.DOWNLOAD_OBJECT;
        if (rehydrate == Boolean.TRUE) return FeUserActionProgressType.REHYDRATE_OBJECT;
        if (delete == Boolean.TRUE) return FeUserActionProgressType.DELETE_OBJECT;
        throw new IllegalArgumentException("Bad download/rehydrate/delete values");
    }

    /**
     * Only download and delete actions can be aborted here, and each needs a different identifier
     * type for its endpoint.
     */
    private void abortAction(CommandArgs args) {
        String path = CliPrompts.normalizePath(args.get("--path"));
        Boolean download = args.getOrNull("--download");
        Boolean delete = args.getOrNull("--delete");

        // Exactly one of the two flags must be true: none, or both together, prints the message
        // and sends nothing.
        if (Stream.of(download, delete).filter((x) -> x == Boolean.TRUE).count() != 1) {
            this.client.printLine("One filter is required (download|delete)");
            return;
        }

        if (download == Boolean.TRUE) {
            ObjectIdContainer objectRef = new ObjectIdContainer(path);
            this.client.sendMessage("/api/live-objects/download-abort",
                objectRef.toJson(), (Buffer buffer) -> client.print("The download was successfully aborted"));
        } else if (delete == Boolean.TRUE) {
            ObjectHandle objectRef = new ObjectHandle(path);
            this.client.sendMessage("/api/live-objects/delete-abort",
                objectRef.toJson(), (Buffer buffer) -> client.print("The delete action was successfully aborted"));
        }
    }

    /**
     * Without --path the active actions are listed; with --path the latest action of exactly one
     * type is shown for that object.
     */
    private void showProgress(CommandArgs args) {
        Boolean jsonOutput = args.getOrNull("--json-output");
        Boolean download = args.getOrNull("--download");
        Boolean rehydrate = args.getOrNull("--rehydrate");
        Boolean delete = args.getOrNull("--delete");
        String path = args.getOrNull("--path");

        // True when any type flag is set; when false, every type is queried.
        boolean isFullVersion = download == Boolean.TRUE || rehydrate == Boolean.TRUE || delete == Boolean.TRUE;

        if (path == null) {
            List<UserActionProgress> downloadProgresses = null, rehydrateProgresses = null, deleteProgresses = null;
            // Each list is fetched when its own flag is set or when no flag is set, e.g.
            // --download alone fetches only downloads, while no flags make three synchronous
            // calls; lists that are not fetched stay null and are skipped below.
            if (download == Boolean.TRUE || !isFullVersion) {
                downloadProgresses = CliApi.listActiveProgresses(this.client, FeUserActionProgressType.DOWNLOAD_OBJECT);
            }
            if (rehydrate == Boolean.TRUE || !isFullVersion) {
                rehydrateProgresses = CliApi.listActiveProgresses(this.client, FeUserActionProgressType.REHYDRATE_OBJECT);
            }
            if (delete == Boolean.TRUE || !isFullVersion) {
                deleteProgresses = CliApi.listActiveProgresses(this.client, FeUserActionProgressType.DELETE_OBJECT);
            }

            // The JSON array and the table both keep the order download, rehydrate, delete.
            if (jsonOutput == Boolean.TRUE) {
                JsonArray jsonArray = new JsonArray();
                if (downloadProgresses != null) {
                    downloadProgresses.forEach(up -> jsonArray.add(up.toJson()));
                }
                if (rehydrateProgresses != null) {
                    rehydrateProgresses.forEach(up -> jsonArray.add(up.toJson()));
                }
                if (deleteProgresses != null) {
                    deleteProgresses.forEach(up -> jsonArray.add(up.toJson()));
                }
                client.printJsonArray(jsonArray);
            } else {
                TextTable tt = new TextTable(4);
                tt.addCell("Type").addCell("Path").addCell("Start time").addCell("State").endRow();
                if (downloadProgresses != null) {
                    downloadProgresses.forEach(up -> up.appendBasicInfo(tt));
                }
                if (rehydrateProgresses != null) {
                    rehydrateProgresses.forEach(up -> up.appendBasicInfo(tt));
                }
                if (deleteProgresses != null) {
                    deleteProgresses.forEach(up -> up.appendBasicInfo(tt));
                }
                // When isRowSeparator reports true, the table is treated as holding only its
                // header, and "No action found" is printed in place of an empty table.
                if (tt.isRowSeparator()) {
                    client.print("No action found");
                } else {
                    client.print("%s", tt.toString());
                }
            }
        } else {
            // A path lookup needs exactly one type, e.g. --path with both --download and --delete
            // is refused.
            if (Stream.of(download, rehydrate, delete).filter((x) -> x == Boolean.TRUE).count() != 1) {
                this.client.printLine("One filter is required (download|rehydrate|delete)");
                return;
            }

            FeUserActionProgressType progressType = progressTypeOf(download, rehydrate, delete);
            // Unlike the listing branch, the path is normalized here before the lookup.
            UserActionProgress userActionProgress = CliApi.getLatestProgress(this.client, progressType, CliPrompts.normalizePath(path));
            if (jsonOutput == Boolean.TRUE) {
                client.printJsonObject(userActionProgress.toJson());
            } else {
                client.print("%s", userActionProgress.toString());
            }
        }
    }

    /**
     * Same layout as showProgress, but it uses finished actions and a six-column table; a single
     * action is selected by --action-id instead of by path.
     */
    private void showHistory(CommandArgs args) {
        Boolean jsonOutput = args.getOrNull("--json-output");
        Boolean download = args.getOrNull("--download");
        Boolean rehydrate = args.getOrNull("--rehydrate");
        Boolean delete = args.getOrNull("--delete");
        String actionId = args.getOrNull("--action-id");
        boolean errorLog = args.getOrDefault("--error-log", false);

        // True when any type filter is set; without --action-id it narrows the fetched types, and
        // with it the request is refused.
        boolean isFullVersion = download == Boolean.TRUE || rehydrate == Boolean.TRUE || delete == Boolean.TRUE;

        if (actionId == null) {
            List<UserActionProgress> downloadProgresses = null, rehydrateProgresses = null, deleteProgresses = null;
            // Each finished list is fetched when its flag is set or when no flag is set at all.
            if (download == Boolean.TRUE || !isFullVersion) {
                downloadProgresses = CliApi.listFinishedProgresses(this.client, FeUserActionProgressType.DOWNLOAD_OBJECT);
            }
            if (rehydrate == Boolean.TRUE || !isFullVersion) {
                rehydrateProgresses = CliApi.listFinishedProgresses(this.client, FeUserActionProgressType.REHYDRATE_OBJECT);
            }
            if (delete == Boolean.TRUE || !isFullVersion) {
                deleteProgresses = CliApi.listFinishedProgresses(this.client, FeUserActionProgressType.DELETE_OBJECT);
            }

            if (jsonOutput == Boolean.TRUE) {
                JsonArray jsonArray = new JsonArray();
                if (downloadProgresses != null) {
                    downloadProgresses.forEach(up -> jsonArray.add(up.toJson()));
                }
                if (rehydrateProgresses != null) {
                    rehydrateProgresses.forEach(up -> jsonArray.add(up.toJson()));
                }
                if (deleteProgresses != null) {
                    deleteProgresses.forEach(up -> jsonArray.add(up.toJson()));
                }
                client.printJsonArray(jsonArray);
            } else {
                // Six header cells, which must match the cells that appendDetails adds per action.
                TextTable tt = new TextTable(6);
                tt.addCell("Action id").addCell("Type").addCell("Path").addCell("Started at").addCell("Finished at").addCell("State").endRow();
                if (downloadProgresses != null) {
                    downloadProgresses.forEach(up -> up.appendDetails(tt));
                }
                if (rehydrateProgresses != null) {
                    rehydrateProgresses.forEach(up -> up.appendDetails(tt));
                }
                if (deleteProgresses != null) {
                    deleteProgresses.forEach(up -> up.appendDetails(tt));
                }
                if (tt.isRowSeparator()) {
                    client.print("No action found");
                } else {
                    client.print("%s", tt.toString());
                }
            }
        } else {
            // An action id already picks one action, so type filters cannot be combined with it.
            if (isFullVersion) {
                this.client.printLine("Cannot use filter with action id");
                return;
            }

            // Without --error-log the finished action is fetched through CliApi and printed as
            // JSON or text.
            if (!errorLog) {
                UserActionProgress userActionProgress = CliApi.getFinishedProgress(this.client, actionId);
                if (jsonOutput == Boolean.TRUE) {
                    client.printJsonObject(userActionProgress.toJson());
                } else {
                    client.print("%s", userActionProgress.toString());
                }
            } else {
                // With --error-log the raw log is fetched from a URL built from the action id and
                // printed as text; --json-output has no effect on this branch.
                String url = "/download/action-logs/" + actionId + "/log";
                // Casting null to List picks the sendRequest overload that takes a List.
                client.sendRequest(url, (List) null, (Buffer buffer) -> {
                    client.print(buffer.toString());
                });
            }
        }
    }

    /**
     * Entries come in pairs: an item, then its description. Items indented by two spaces are flags
     * of the command listed above them.
     */
    @Override
    protected List<String> getHelpItems() {
        List<String> list = new LinkedList<>();

        list.add("exit");
        list.add("go back to main menu");

        list.add("quit");
        list.add("quit CLI");

        list.add("abort");
        list.add("abort action in progress");
        list.add("  --path <path>");
        list.add("absolute volume path (required)");
        list.add("  --download");
        list.add("action has download type");

        list.add("delete");
        list.add("delete object in background");
        list.add("  --path <path>");
        list.add("absolute volume path (required)");

        list.add("download");
        list.add("download object to cache");
        list.add("  --path <path>");
        list.add("absolute volume path (required)");
        list.add("  --json-output");
        list.add("convert output to json");

        list.add("rehydrate");
        list.add("restore objects from archive");
        list.add("  --path <path>");
        list.add("absolute volume path (required)");

        list.add("history");
        list.add("show user action history");
        list.add("  --action-id <action-id>");
        list.add("action id for more details");
        list.add("  --error-log");
        list.add("error log for more details on the errors of an action");
        list.add("  --download");
        list.add("filter for download actions");
        list.add("  --rehydrate");
        list.add("filter for rehydrate actions");
        list.add("  --delete");
        list.add("filter for delete actions");
        list.add("  --json-output");
        list.add("convert output to json");

        // immutability and versioning list no flags because they open sub-menus that have their
        // own commands.
        list.add("immutability");
        list.add("manage object immutability");

        // These flags mirror the ones validated for "list" in navigate; the marker text printed by
        // list is the one to pass to --marker.
        list.add("list");
        list.add("list objects in volumes");
        list.add("  --path <path>");
        list.add("absolute volume path. Root if absent");
        list.add("  --backwards");
        list.add("list objects backwards");
        list.add("  --max-elements <value>");
        list.add("maximum object number in response");
        list.add("  --marker <marker>");
        list.add("indicate where the listing begins");
        list.add("  --prefix <prefix>");
        list.add("filter for objects with given name prefix");
        list.add("  --cached");
        list.add("filter for cached objects");
        list.add("  --not-cached");
        list.add("filter for non-cached objects");
        list.add("  --uploading");
        list.add("filter for objects being uploaded");
        list.add("  --uploadEnqueued");
        list.add("filter for objects in queue to be uploaded");
        list.add("  --downloading");
        list.add("filter for objects being downloaded");
        list.add("  --downloadEnqueued");
        list.add("filter for objects in queue to be downloaded");
        list.add("  --undone");
        list.add("filter for non-fetched archival objects");
        list.add("  --in-progress");
        list.add("filter for archival objects being fetched");
        list.add("  --complete");
        list.add("filter for fetched archival objects");
        list.add("  --immutable");
        list.add("filter for immutable objects");
        list.add("  --immutable-by-action");
        list.add("filter for objects immutable by action");
        list.add("  --immutable-by-policy");
        list.add("filter for objects immutable by policy");
        list.add("  --immutable-by-s3-lock");
        list.add("filter for objects immutable by S3 lock");
        list.add("  --json-output");
        list.add("convert output to json");

        // Without --path all active actions are listed; with --path, exactly one of the type flags
        // is required.
        list.add("progress");
        list.add("show details about action in progress");
        list.add("  --path <path>");
        list.add("absolute volume path for more details");
        list.add("  --download");
        list.add("action has download type");
        list.add("  --rehydrate");
        list.add("action has rehydrate type");
        list.add("  --delete");
        list.add("action has delete type");
        list.add("  --json-output");
        list.add("convert output to json");

        list.add("show");
        list.add("show current object state");
        list.add("  --path <path>");
        list.add("absolute volume path for more details");
        list.add("  --json-output");
        list.add("convert output to json");

        // Opens the versioning sub-menu, or forwards any following tokens to it.
        list.add("versioning");
        list.add("manage object versioning");

        return list;
    }

}
