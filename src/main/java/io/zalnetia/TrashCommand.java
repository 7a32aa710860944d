/*
 * Implements the trash submenu of the command-line client. It reads a subcommand, checks its
 * flags, builds a request object, sends it to a trash endpoint, and prints either raw JSON or a
 * text table. Listing, restoring and deleting share one ambiguity path: when the server answers
 * with TRASH_PATH_AMBIGUOUS, handleAmbiguity shows the numbered candidates from the error body and
 * a retry command line built from --ids or --id-page. Deletion takes two steps: the delete
 * response feeds a two-factor prompt, and the prompt's result goes to the 2FA execute endpoint.
 * Progress and history read DELETE_TRASH action records through CliApi.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.CliPrompts;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.ErrorCode;
import io.zalnetia.common.model.object.FeObjectImmutabilityState;
import io.zalnetia.common.model.object.ObjectListQuery;
import io.zalnetia.common.model.object.ObjectPage;
import io.zalnetia.common.model.object.ObjectSearchParams;
import io.zalnetia.common.model.object.RestoreResult;
import io.zalnetia.common.model.object.SearchFilter;
import io.zalnetia.common.model.object.SearchPage;
import io.zalnetia.common.model.userActions.progress.FeUserActionProgressType;
import io.zalnetia.common.model.userActions.progress.UserActionProgress;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static io.zalnetia.cli.console.ParamType.BOOLEAN_TYPE;
import static io.zalnetia.cli.console.ParamType.INTEGER_LIST_TYPE;
import static io.zalnetia.cli.console.ParamType.INTEGER_TYPE;
import static io.zalnetia.cli.console.ParamType.STRING_LIST_TYPE;
import static io.zalnetia.cli.console.ParamType.STRING_TYPE;
import static io.zalnetia.common.model.ErrorCode.TRASH_PATH_AMBIGUOUS;
import static io.zalnetia.common.model.object.FeObjectImmutabilityState.IMMUTABLE_BY_ACTION;
import static io.zalnetia.common.model.object.FeObjectImmutabilityState.IMMUTABLE_BY_POLICY;
import static io.zalnetia.common.model.object.FeObjectImmutabilityState.IMMUTABLE_BY_S3_LOCK;

public class TrashCommand extends ConsoleMenu {

    public TrashCommand(CLIClient client) {
        super(client);
    }

    @Override
    public GroupType getGroupType() {
        return GroupType.TRASH;
    }

    @Override
    public String getName() {
        return joinPath("trash");
    }

    /**
     * Lets the parent menu handle its shared commands first; only when it returns null is
     * input[next] treated as a trash subcommand. Flags are parsed from the word after it and
     * validated against the per-command list before the handler runs. Every branch, including an
     * unknown command, returns this, so the user stays in the trash menu after each command.
     */
    @Override
    public ConsoleMenu navigate(String[] input, int next) {
        ConsoleMenu commandMenu = super.navigate(input, next);

        if (commandMenu != null) {
            return commandMenu;
        }

        // The comparison is case-insensitive, so "LIST" and "List" reach the same case as "list".
        String command = input[next].toLowerCase();

        CommandArgs args = CommandArgs.parse(input, next + 1);

        switch (command) {
            case "list" -> {
                // Declares every flag that list accepts and its type. A flag added to listObjects
                // must also be added here, or validate will reject it before the handler runs.
                args.validate(
                        "--path", STRING_TYPE,
                        "--backwards", BOOLEAN_TYPE,
                        "--max-elements", INTEGER_TYPE,
                        "--marker", STRING_TYPE,
                        "--prefix", STRING_TYPE,
                        "--not-deleted-before", STRING_TYPE,
                        "--not-deleted-after", STRING_TYPE,
                        "--immutable", BOOLEAN_TYPE,
                        "--immutable-by-action", BOOLEAN_TYPE,
                        "--immutable-by-policy", BOOLEAN_TYPE,
                        "--immutable-by-s3-lock", BOOLEAN_TYPE,
                        "--json-output", BOOLEAN_TYPE,
                        "--ids", INTEGER_LIST_TYPE,
                        "--id-page", INTEGER_TYPE
                );
                listObjects(args);
                return this;
            }

            case "restore" -> {
                args.validate(
                        "--paths", STRING_LIST_TYPE,
                        "--not-deleted-before", STRING_TYPE,
                        "--not-deleted-after", STRING_TYPE,
                        "--merge-folders", BOOLEAN_TYPE,
                        "--json-output", BOOLEAN_TYPE,
                        "--ids", INTEGER_LIST_TYPE,
                        "--id-page", INTEGER_TYPE
                );
                restoreObjects(args);
                return this;
            }

            case "delete" -> {
                args.validate(
                        "--paths", STRING_LIST_TYPE,
                        "--recovery-code", BOOLEAN_TYPE,
                        "--json-output", BOOLEAN_TYPE,
                        "--ids", INTEGER_LIST_TYPE,
                        "--id-page", INTEGER_TYPE
                );
                deleteObjects(args);
                return this;
            }

            case "progress" -> {
                args.validate(
                        "--path", STRING_TYPE,
                        "--json-output", BOOLEAN_TYPE
                );
                showProgress(args);
                return this;
            }

            case "history" -> {
                args.validate(
                        "--action-id", STRING_TYPE,
                        "--error-log", BOOLEAN_TYPE,
                        "--json-output", BOOLEAN_TYPE
                );
                showHistory(args);
                return this;
            }

            default -> {
                client.printLine("Unknown command '%s'", command);
            }
        }

        return this;
    }

    /**
     * Gathers the flags into an ObjectListQuery, posts it to the trash list endpoint, and prints
     * the page. Pagination markers go out to the user as Base64 and come back the same way, so a
     * printed marker can be passed straight back as --marker. A TRASH_PATH_AMBIGUOUS failure goes
     * to handleAmbiguity, and any other API error propagates.
     */
    private void listObjects(CommandArgs args) {
        String path = args.getOrNull("--path");
        if (path != null) {
            path = CliPrompts.normalizePathText(path);
        }

        boolean backwards = args.getOrDefault("--backwards", false);

        Integer max = args.getOrNull("--max-elements");

        String markerStr = args.getOrNull("--marker");

        String marker = null;

        // The user passes the marker in the Base64 form that earlier output printed. It is decoded
        // back to the UTF-8 text the server issued, and a malformed value stops the command with a
        // message before any request is sent.
        if (markerStr != null) {
            try {
                byte[] decoded = Base64Codec.decode(markerStr);
                marker = new String(decoded, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                client.printLine("Bad marker format");
                return;
            }
        }

        String prefix = args.getOrNull("--prefix");

        String notDeletedBefore =  args.getOrNull("--not-deleted-before");

        String notDeletedAfter =  args.getOrNull("--not-deleted-after");

        List<Integer> ids = args.getOrDefault("--ids", new ArrayList<>());

        Integer idPage = args.getOrNull("--id-page");

        // Builds the set of immutability states to filter on. For example, --immutable-by-policy
        // alone gives {IMMUTABLE_BY_POLICY}, --immutable gives all three states, and no flag gives
        // an empty set.
        Set<FeObjectImmutabilityState> immutabilityStates = trueKeys(Map.of(
                IMMUTABLE_BY_ACTION, isImmutableFilter(args, "--immutable-by-action"),
                IMMUTABLE_BY_POLICY, isImmutableFilter(args, "--immutable-by-policy"),
                IMMUTABLE_BY_S3_LOCK, isImmutableFilter(args, "--immutable-by-s3-lock")
        ));

        boolean jsonOutput = args.getOrDefault("--json-output", false);

        // The second argument is the negation of --backwards, so leaving the flag out passes true.
        // The three trailing nulls leave the remaining query fields unset.
        ObjectListQuery objectListQuery = new ObjectListQuery(
                path, !backwards, max, marker, prefix,
                CliPrompts.parseInstant(notDeletedBefore),
                CliPrompts.parseInstant(notDeletedAfter),
                immutabilityStates,
                null,
                null,
                null
        );

        // Selections and the disambiguation page are set after construction, and selections only
        // when --ids was given. With no --ids the query carries no selection list, so the server
        // reports the first ambiguous segment it meets.
        objectListQuery.setExactMatch(false);
        if (!ids.isEmpty()) objectListQuery.setSelections(ids);
        objectListQuery.setDisambiguationPage(idPage);

        // Keeps the normalized path so the catch block can rebuild the --path part of the retry
        // hint.
        String firstPath = path;
        try {
            client.sendMessage("/api/trash-objects/list", objectListQuery.toJson(), resp -> {
                if (jsonOutput) {
                    JsonObject jsonObject = resp.toJsonObject();

                    // In JSON mode both next markers are Base64-encoded in place, so the JSON
                    // output carries markers in the same form that --marker expects.
                    String nextMarkerForward = jsonObject.getString("nextMarkerForward");

                    if (nextMarkerForward != null) {
                        jsonObject.put("nextMarkerForward", Base64Codec.encode(nextMarkerForward.getBytes(StandardCharsets.UTF_8)));
                    }

                    String nextMarkerBackward = jsonObject.getString("nextMarkerBackward");

                    if (nextMarkerBackward != null) {
                        jsonObject.put("nextMarkerBackward", Base64Codec.encode(nextMarkerBackward.getBytes(StandardCharsets.UTF_8)));
                    }

                    client.printJsonObject(jsonObject);
                } else {
                    TextTable output = new TextTable(5);

                    output.addCell("Name")
                            .addCell("Size")
                            .addCell("Deletion time")
                            .addCell("Expiration time")
                            .addCell("Type")
                            .endRow();

                    ObjectPage objectPage = new ObjectPage(resp.toJsonObject());

                    objectPage.getObjects().forEach(o -> o.appendRow(output, true));

                    // A missing marker becomes an empty string. The marker table is printed only
                    // when at least one direction has a marker, and it appears above the object
                    // table.
                    String nextMarkerBackward = objectPage.getNextMarkerBackward();
                    if (nextMarkerBackward == null) nextMarkerBackward = "";
                    String nextMarkerForward = objectPage.getNextMarkerForward();
                    if (nextMarkerForward == null) nextMarkerForward = "";

                    if (!nextMarkerForward.isEmpty() || !nextMarkerBackward.isEmpty()) {
                        String backReq = Base64Codec.encode(nextMarkerBackward.getBytes(StandardCharsets.UTF_8));
                        String nextReq = Base64Codec.encode(nextMarkerForward.getBytes(StandardCharsets.UTF_8));

                        TextTable markerTable = new TextTable(2);
                        markerTable.addCell("Prev marker")
                                .addCell("Next marker")
                                .endRow();
                        markerTable.addCell(backReq).addCell(nextReq);
                        client.print(markerTable.toString());
                    }
                    client.print(output.toString());
                }
            });
        } catch (ApiException e) {
            // Only the ambiguity error is handled here, and every other error code is rethrown
            // unchanged. The list command passes false for the multiple-paths argument, so the
            // retry hint uses the single --path flag.
            if (ErrorCode.fromValue(e.getErrorCode()) != TRASH_PATH_AMBIGUOUS) throw e;
            handleAmbiguity(e, "list", firstPath != null ? List.of(firstPath) : List.of(), ids, false, jsonOutput);
        }
    }

    /**
     * Returns true when the global --immutable flag is set, whatever the specific flag says.
     * Otherwise it returns the specific flag, which defaults to false when absent.
     */
    private static boolean isImmutableFilter(CommandArgs args, String arg) {
        if (args.getOrDefault("--immutable", false)) {
            return true;
        }

        return args.getOrDefault(arg, false);
    }

    /**
     * Keeps the keys whose value is true. Because Map.of gives no fixed iteration order, the
     * result is collected into a set rather than a list.
     */
    private static <K> Set<K> trueKeys(Map<K, Boolean> map) {
        return map.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toSet());
    }


    /**
     * Restores the given paths from trash through the restore endpoint. The plain-text output
     * prints the server's summary and then three optional sections: folders that already exist,
     * items skipped because a previous attempt restored them, and items that failed.
     */
    private void restoreObjects(CommandArgs args) {
        List<String> paths = (List<String>) args.get("--paths");
        paths = CliPrompts.normalizePaths(paths);

        String notDeletedBefore =  args.getOrNull("--not-deleted-before");

        String notDeletedAfter =  args.getOrNull("--not-deleted-after");

        // Left null when absent, so the request carries no merge decision. The conflict message
        // below then tells the user to re-run with yes or no.
        Boolean mergeFolders = args.getOrNull("--merge-folders");

        // Read as a nullable Boolean and compared with Boolean.TRUE, so an absent flag (null)
        // counts as false.
        Boolean jsonOutput = args.getOrNull("--json-output");

        List<Integer> ids = args.getOrDefault("--ids", new ArrayList<>());

        Integer idPage = args.getOrNull("--id-page");

        // The date strings go through CliPrompts.parseInstant, and the resulting bounds travel
        // with the paths and the merge choice in one SearchFilter.
        SearchFilter params = new SearchFilter(paths, CliPrompts.parseInstant(notDeletedBefore), CliPrompts.parseInstant(notDeletedAfter), mergeFolders);

        params.setExactMatch(false);
        if (!ids.isEmpty()) params.setSelections(ids);
        params.setDisambiguationPage(idPage);

        try {
            client.sendMessage("/api/trash-objects/restore", params.toJsonObject(), resp -> {
                if (jsonOutput == Boolean.TRUE) {
                    client.printJsonObject(resp.toJsonObject());
                } else {
                    RestoreResult result = new RestoreResult(resp.toJsonObject());
                    client.print(result.toString());

                    if (!result.getConflicts().isEmpty()) {
                        // Joins the entries so that each one sits on its own line indented by two
                        // spaces. For example, [a, b] becomes "  a\n  b".
                        String items = "  " + String.join("\n  ", result.getConflicts());
                        // Uses positional format arguments: %1$s is the conflict list, and %2$s is
                        // the flag name, which is repeated three times.
                        client.print("""
                                The selected paths were restored, except for the following folders, which already exist:
                                %1$s

                                Re-run "restore" with the '%2$s' argument to resolve them:
                                  %2$s yes    merge the restored contents into the existing folders
                                  %2$s no     keep the existing folders and restore into renamed copies
                                                         (e.g. 'new-folder' is restored as 'new-folder_restored')""",
                                items, "--merge-folders");
                    }

                    if (!result.getSkipped().isEmpty()) {
                        String items = "  " + String.join("\n  ", result.getSkipped());
                        client.print("The following items were already restored by a previous attempt and were skipped:\n%s", items);
                    }

                    if (!result.getFailed().isEmpty()) {
                        String items = "  " + String.join("\n  ", result.getFailed());
                        client.print("The following items could not be restored:\n%s", items);
                    }
                }
            });
        } catch (ApiException ex) {
            // An error code that maps to no known ErrorCode is rethrown, and so is every known
            // code except TRASH_PATH_AMBIGUOUS. That case builds a --paths retry hint.
            ErrorCode errorCode = ErrorCode.fromValue(ex.getErrorCode());
            if (errorCode == null) {
                throw ex;
            } else switch (errorCode) {
                case TRASH_PATH_AMBIGUOUS -> {
                    handleAmbiguity(ex, "restore", paths, ids, true, jsonOutput == Boolean.TRUE);
                }
                default -> throw ex;
            }
        }
    }

    /**
     * Deleting from trash needs two factors. The first request only resolves the paths, and its
     * response is stored as ErrorDetails for CliApi.promptTwoFactor. The prompt's result is then
     * sent to the 2FA execute endpoint, which starts the deletion in the background.
     */
    private void deleteObjects(CommandArgs args) {
        List<String> paths = (List<String>) args.get("--paths");
        paths = CliPrompts.normalizePaths(paths);

        Boolean recoveryCode = args.getOrNull("--recovery-code");

        boolean jsonOutput = args.getOrDefault("--json-output", false);

        List<Integer> ids = args.getOrDefault("--ids", new ArrayList<>());

        Integer idPage = args.getOrNull("--id-page");

        ObjectSearchParams objectSearchParams = new ObjectSearchParams(paths);
        objectSearchParams.setExactMatch(false);
        if (!ids.isEmpty()) objectSearchParams.setSelections(ids);
        objectSearchParams.setDisambiguationPage(idPage);

        boolean confirm = true;
        // An AtomicReference lets the response callback hand its value out of the lambda, where a
        // plain local variable could not be assigned.
        AtomicReference<ErrorDetails> errorDetailsRef = new AtomicReference<>();

        try {
            client.sendMessage("/api/trash-objects/delete", objectSearchParams.toJson(), (resp) -> {
                errorDetailsRef.set(new ErrorDetails(resp.toJsonObject()));
            });
        } catch (ApiException ex) {
            // When the paths are ambiguous, no 2FA prompt happens. The method returns after
            // printing the candidates, because the retry must run the whole command again with
            // --ids.
            if (ErrorCode.fromValue(ex.getErrorCode()) != TRASH_PATH_AMBIGUOUS) throw ex;
            handleAmbiguity(ex, "delete", paths, ids, true, jsonOutput);
            return;
        }

        // Keep prompting for the 2FA code while the failure carries no known error code
        while (confirm) {
            try {
                // A null operation skips the execute call, and the loop still ends because confirm
                // is cleared either way.
                TwoFactorOperation twoFactorOperation = CliApi.promptTwoFactor(client, errorDetailsRef.get(), recoveryCode == Boolean.TRUE);
                if (twoFactorOperation != null) {
                    client.sendMessage("/api/2fa/operation-execute", twoFactorOperation.toJson(), (re) -> {
                       client.print("Starting to delete trash object in background");
                    });
                }

                confirm = false;
            } catch (ApiException short_ex) {
                ErrorCode errorCode = ErrorCode.fromValue(short_ex.getErrorCode());
                if (errorCode == null) {
                    client.print(short_ex.getMessage());
                } else {
                    throw short_ex;
                }
            }
        }
    }

    /**
     * With no --path, it lists every active DELETE_TRASH action. With --path, it shows the latest
     * DELETE_TRASH progress for that normalized path.
     */
    private void showProgress(CommandArgs args) {
        String path = args.getOrNull("--path");
        String normalizedPath = path == null ? null : CliPrompts.normalizePathText(path);

        Boolean jsonOutput = args.getOrNull("--json-output");

        if (normalizedPath == null) {
            List<UserActionProgress> sessions = CliApi.listActiveProgresses(client, FeUserActionProgressType.DELETE_TRASH);
            if (jsonOutput == Boolean.TRUE) {
                JsonArray response = new JsonArray();
                sessions.forEach(s -> response.add(s.toJson()));
                client.printJsonArray(response);
            } else {
                TextTable table = new TextTable(4);

                table.addCell("Type")
                        .addCell("Path")
                        .addCell("Start time")
                        .addCell("State")
                        .endRow();

                sessions.forEach(s -> s.appendBasicInfo(table));

                // Sessions add their rows through appendBasicInfo. The table's isRowSeparator
                // result decides between the "No action found" message and printing the table.
                if (table.isRowSeparator()) {
                    client.print("No action found");
                } else {
                    client.print(table.toString());
                }
            }
        } else {
            UserActionProgress progress = CliApi.getLatestProgress(client, FeUserActionProgressType.DELETE_TRASH, normalizedPath);
            if (jsonOutput == Boolean.TRUE) {
                client.printJsonObject(progress.toJson());
            } else {
                client.print("%s", progress.toString());
            }
        }
    }

    /**
     * Runs in one of three modes. Without --action-id it lists finished DELETE_TRASH actions. With
     * an action id it shows that action's details. With an action id plus --error-log it downloads
     * the action's raw log instead.
     */
    private void showHistory(CommandArgs args) {
        Boolean jsonOutput = args.getOrNull("--json-output");

        String actionId = args.getOrNull("--action-id");

        boolean errorLog = args.getOrDefault("--error-log", false);

        // --error-log has an effect only together with --action-id. Without an id, this branch
        // runs and the flag is ignored.
        if (actionId == null) {
            List<UserActionProgress> peers = CliApi.listFinishedProgresses(client, FeUserActionProgressType.DELETE_TRASH);
            if (jsonOutput == Boolean.TRUE) {
                JsonArray response = new JsonArray();
                peers.forEach(a -> response.add(a.toJson()));
                client.printJsonArray(response);
            } else {
                TextTable table = new TextTable(5);

                table.addCell("Action id")
                        .addCell("Path")
                        .addCell("Started at")
                        .addCell("Finished at")
                        .addCell("State")
                        .endRow();

                peers.forEach(a -> a.appendDetails(table));

                if (table.isRowSeparator()) {
                    client.print("No action found");
                } else {
                    client.print("%s", table.toString());
                }
            }
        } else if (!errorLog) {
            UserActionProgress peer = CliApi.getFinishedProgress(client, actionId);
            if (jsonOutput == Boolean.TRUE) {
                client.printJsonObject(peer.toJson());
            } else {
                client.print("%s", peer.toString());
            }
        } else {
            // The action id is placed straight into the download path. For example, id "abc"
            // requests /download/action-logs/abc/log.
            String path = "/download/action-logs/" + actionId + "/log";

            client.sendRequest(path, (List) null, resp -> {
                client.print(resp.toString());
            });
        }
    }

    /**
     * Formats candidate deletion times to the minute in the machine's default time zone, so the
     * same instant can print differently on hosts in other zones.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    /**
     * Parses the ambiguity error body as a SearchPage. If the body cannot be parsed, the original
     * API exception is rethrown. In JSON mode the raw body is printed as it is. In text mode it
     * prints which segment is ambiguous, one line per candidate token, and a ready-made retry
     * command line.
     */
    private void handleAmbiguity(ApiException ex, String command, List<String> paths, List<Integer> ids, boolean relonMultiplePaths, boolean jsonOutput) {
        SearchPage page;
        try {
            page = new SearchPage(new JsonObject(ex.getResponseBody()));
        } catch (Exception e) {
            throw ex;
        }
        if (jsonOutput) {
            client.printJsonObject(new JsonObject(ex.getResponseBody()));
            return;
        }
        int shown = page.getCandidates().size();
        int total = page.getTotalCount();
        // Example: 10 candidates shown out of 25 gives "showing 10 of 25, page 2" when the current
        // page is 2. When all candidates fit, it gives "1 result" or "25 results".
        String range = shown < total
                ? "showing " + shown + " of " + total + ", page " + page.getCurrentPage()
                : "" + total + " result" + (total == 1 ? "" : "s");
        // The path index is shown only when several paths were sent, and it is printed 1-based.
        // Index 1 with paths [/a, /b] gives (path 2: "/b").
        String pathInfo = paths.size() > 1
                ? String.format(" (path %d: \"%s\")", page.getPathIndex() + 1, paths.get(page.getPathIndex()))
                : "";
        client.print("Ambiguity at segment %d: \"%s\"%s  (%s)",
                page.getSegmentIndex() + 1, page.getSegmentName(), pathInfo, range);
        page.getCandidates().forEach(c -> {
            // An active candidate is a container that is not in trash, so it has no deletion time
            // to format.
            if (c.isActive()) {
                client.print("  [%d]  not deleted (container)", c.getToken());
            } else {
                client.print("  [%d]  deleted %s", c.getToken(), dateFormatter.format(c.getDtime()));
            }
        });
        // The paging hint appears only while some candidates lie beyond the current page.
        if (shown < total) {
            client.print("  Use %s <n> to browse more candidates", "--id-page");
        }
        // Repeats the paths the user gave. For list, relonMultiplePaths is false, so at most the
        // first path appears after --path, and nothing appears when no path was given.
        String pathsArg = relonMultiplePaths
                ? "--paths " + String.join(" ", paths)
                : "--path " + (paths.isEmpty() ? "" : paths.get(0));
        // Tokens already chosen come before the placeholder. For example, --ids 3,7 gives the hint
        // "3,7,<n>", and no ids give just "<n>".
        String idsStr = ids.stream().map(String::valueOf).collect(Collectors.joining(","));
        String idHint = idsStr.isEmpty() ? "<n>" : idsStr + ",<n>";
        client.print("");
        client.print("  Retry with: %s %s %s %s", command, pathsArg, "--ids", idHint);
    }

    @Override
    protected List<String> getHelpItems() {
        List<String> strings = new LinkedList<>();

        strings.add("exit");
        strings.add("go back to main menu");

        strings.add("quit");
        strings.add("quit CLI");

        strings.add("list");
        strings.add("list objects in trash");

        strings.add("  --path <path>");
        strings.add("absolute object path. Root if absent");

        strings.add("  --backwards");
        strings.add("list objects backwards");

        strings.add("  --max-elements <value>");
        strings.add("maximum object number in response");

        strings.add("  --marker <marker>");
        strings.add("indicate where the listing begins");

        strings.add("  --prefix <prefix>");
        strings.add("filter for objects with given name prefix");

        strings.add("  --not-deleted-before <date>");
        strings.add("skip objects deleted before this date");

        strings.add("  --not-deleted-after <date>");
        strings.add("skip objects deleted after this date");

        strings.add("  --immutable");
        strings.add("filter for immutable objects");

        strings.add("  --immutable-by-action");
        strings.add("filter for objects immutable by action");

        strings.add("  --immutable-by-policy");
        strings.add("filter for objects immutable by policy");

        strings.add("  --immutable-by-s3-lock");
        strings.add("filter for objects immutable by S3 lock");

        strings.add("  --json-output");
        strings.add("convert output to json");

        strings.add("  --ids <n1>,<n2>,...");
        strings.add("tokens to resolve ambiguous path segments in order of encounter (tokens are unique across pages)");

        strings.add("  --id-page <n>");
        strings.add("browse page n of candidates for the next unresolved ambiguous segment");

        strings.add("restore");
        strings.add("restore object from trash");

        strings.add("  --paths <path1> <path2> ...");
        strings.add("absolute object paths (required)");

        strings.add("  --not-deleted-before <date>");
        strings.add("skip objects older than this date");

        strings.add("  --not-deleted-after <date>");
        strings.add("skip objects newer than this date");

        strings.add("  --merge-folders yes|no");
        strings.add("resolve folders that already exist: yes merges the restored contents into them, "
                + "no keeps them and restores into renamed copies (e.g. 'pasta1' -> 'pasta1_restored')");

        strings.add("  --json-output");
        strings.add("convert output to json");

        strings.add("  --ids <n1>,<n2>,...");
        strings.add("tokens to resolve ambiguous path segments in order of encounter (tokens are unique across pages)");

        strings.add("  --id-page <n>");
        strings.add("browse page n of candidates for the next unresolved ambiguous segment");

        strings.add("delete");
        strings.add("delete object from trash (Two-Factor Authentication required)");

        strings.add("  --paths <path1> <path2> ...");
        strings.add("absolute object paths (required)");

        strings.add("  --recovery-code");
        strings.add("use 2FA recovery code");

        strings.add("  --json-output");
        strings.add("output ambiguity response as json");

        strings.add("  --ids <n1>,<n2>,...");
        strings.add("tokens to resolve ambiguous path segments in order of encounter (tokens are unique across pages)");

        strings.add("  --id-page <n>");
        strings.add("browse page n of candidates for the next unresolved ambiguous segment");

        strings.add("progress");
        strings.add("show details about trash actions in progress");

        strings.add("  --path <path>");
        strings.add("absolute volume path for more details");

        strings.add("  --json-output");
        strings.add("convert output to json");

        strings.add("history");
        strings.add("show user trash action history");

        strings.add("  --action-id <action-id>");
        strings.add("action id for more details");

        strings.add("  --error-log");
        strings.add("error log for more details on the errors of an action");

        strings.add("  --json-output");
        strings.add("convert output to json");

        return strings;
    }

}
