/*
 * Builds a tree of command, option, value and help nodes for each console group, then completes
 * the word under the cursor by walking that tree with the words typed before it. The constructor
 * builds the trees once and stores each group's top node in nodesByGroup. setGroup picks which top
 * node complete starts from. complete matches each earlier word with findChild and tracks the last
 * command passed, the options already typed and any pending required option. It then asks the
 * children of the node it stops on to add candidates. Group nodes and shared help nodes sit in
 * several trees at once, and complete can append children to a required option, which changes the
 * tree for later calls.
 */
package io.zalnetia.cli.console;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.node.CommandNode;
import io.zalnetia.cli.node.CompletionType;
import io.zalnetia.cli.node.ConditionalCommandNode;
import io.zalnetia.cli.node.ConditionalOptionNode;
import io.zalnetia.cli.node.DynamicNode;
import io.zalnetia.cli.node.HelpNode;
import io.zalnetia.cli.node.Node;
import io.zalnetia.cli.node.NodeType;
import io.zalnetia.cli.node.NamedNode;
import io.zalnetia.cli.node.OptionNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import jnr.posix.util.Platform;

import org.jline.reader.Candidate;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;

/**
 * Holds the trees and the selected group. Completion starts from ROOT until setGroup chooses
 * another group.
 */
public class CommandCompleter extends ConsoleCompleter {
    /**
     * Key into nodesByGroup for the start node of each complete call. It defaults to ROOT, whose
     * tree reaches every top-level group node.
     */
    private GroupType group = GroupType.ROOT;

    /**
     * Top node of each group's tree. It is filled only in the constructor and read by complete
     * with the current group, so a group with no entry gives complete a null start node.
     */
    private final Hashtable<GroupType, Node> nodesByGroup = new Hashtable<>();

    /**
     * Builds every group tree up front. Each subgroup node is built before any parent that lists
     * it, then put into the table under its own group. Availability conditions are given as
     * suppliers over the client or Platform flags, so the nodes receive code to call rather than a
     * value fixed here.
     */
    public CommandCompleter(CLIClient client) {
        // The client goes to ConsoleCompleter. Below, it appears only inside the condition
        // suppliers.
        super(client);
        // Hint-only value nodes. Each single instance becomes the value child of every option that
        // names it, so yesNoNode, for example, sits under many options in many groups.
        final HelpNode cacheSizeNode = new HelpNode("Cache size e.g. 5000M, 5G");
        final HelpNode systemMemoryNode = new HelpNode("System memory size e.g. 4000M, 4G");
        final HelpNode threadsNode = new HelpNode("Number of data parallel threads (min 10)");
        final HelpNode maxDbSizeNode = new HelpNode("Max DB size e.g. 4000M, 4G");
        final HelpNode maxLogSizeNode = new HelpNode("Max log size e.g. 5G, 10G");
        final HelpNode certificateNameNode = new HelpNode("Certificate name");
        final HelpNode versionIdNode = new HelpNode("Version identifier");
        final HelpNode yesNoNode = new HelpNode("yes|no");
        final HelpNode driveLetterNode = new HelpNode("Driver letter A:|..|Z:");
        final HelpNode mountNameNode = new HelpNode("Custom mount-point name");
        final HelpNode reportIdNode = new HelpNode("Report id");
        final HelpNode resultNode = new HelpNode("success|error|cancelled");
        final HelpNode maxObjectsNode = new HelpNode("Maximum object number");
        final HelpNode markerNode = new HelpNode("Marker");
        final HelpNode prefixNode = new HelpNode("Prefix");
        final HelpNode idsNode = new HelpNode("<n1>,<n2>,...");
        final HelpNode pageNode = new HelpNode("Page number");
        final HelpNode jsonInputNode = new HelpNode("Json input data");

        // Top level commands (common)
        List<Node> commonNodes = List.of(
            new CommandNode("login", new OptionNode("--recovery-code")),
            new CommandNode("logout"),
            new ConditionalCommandNode("lock-session", client::isReady),
            new ConditionalCommandNode("unlock-session", () -> client.isVersionKnown() && client.isUpdatePending()),
            new ConditionalCommandNode("restart", client::isInitialized, new OptionNode("--force")),
            new CommandNode("stop", new OptionNode("--force")),
            new CommandNode("session", new OptionNode("--json-output")),
            new CommandNode("app-version"),
            new CommandNode("settings"),
            new CommandNode("trash"),
            new CommandNode("rollback"),
            new CommandNode("data-synchronizer"),
            new CommandNode("browse-data"),
            new CommandNode("analytics"),
            new CommandNode("volume"),
            new CommandNode("on-prem"),
            new CommandNode("quit"),
            new CommandNode("exit"),
            new CommandNode("help")
        );

        // App version subgroup
        final NamedNode appVersion = new CommandNode("app-version",
            new CommandNode("update"),
            new CommandNode("version", new OptionNode("--json-output"))
        );
        // Appends the common commands after the group's own children, so login, quit and the other
        // top-level commands also match inside APP_VERSION. These are the same node objects for
        // every group that adds this list.
        appVersion.addChildren(commonNodes);
        // This object is also a child of the root node, so the paths from ROOT and from
        // APP_VERSION lead to the very same nodes.
        nodesByGroup.put(GroupType.APP_VERSION, appVersion);

        // Volume subgroup
        final NamedNode volume = new CommandNode("volume",
            new CommandNode("list", new OptionNode("--json-output")),
            new CommandNode("show",
                new OptionNode("--name", new DynamicNode(CompletionType.VOLUME)),
                new OptionNode("--json-output")
            ),
            new CommandNode("set",
                new OptionNode("--name", new DynamicNode(CompletionType.VOLUME)),
                new OptionNode("--s3-api", yesNoNode),
                new OptionNode("--file-system", yesNoNode),
                new ConditionalOptionNode("--mounted-as-drive", () -> Platform.IS_WINDOWS, yesNoNode),
                new ConditionalOptionNode("--drive-letter", () -> Platform.IS_WINDOWS, driveLetterNode),
                new ConditionalOptionNode("--custom-mounting", () -> Platform.IS_LINUX, yesNoNode),
                new ConditionalOptionNode("--mount-point", () -> Platform.IS_LINUX, new DynamicNode(CompletionType.FILE_SYSTEM)),
                new ConditionalOptionNode("--mount-name", () -> Platform.IS_LINUX, mountNameNode),
                new ConditionalOptionNode("--bypass-fs-acl", () -> Platform.IS_WINDOWS, yesNoNode),
                new ConditionalOptionNode("--default-fs-mount-point", () -> !Platform.IS_MAC, yesNoNode),
                new OptionNode("--json-input", jsonInputNode),
                new OptionNode("--json-output"),
                new OptionNode("--recovery-code")
            ),
            new CommandNode("air-gap",
                new OptionNode("--name", new DynamicNode(CompletionType.VOLUME)),
                new OptionNode("--enabled"),
                new OptionNode("--show"),
                new OptionNode("--set-schedule"),
                new OptionNode("--clear-schedule"),
                new OptionNode("--recovery-code")
            )
        );
        // The set options tied to Platform flags belong to one OS each: drive-letter and ACL
        // options to Windows, mount options to Linux, and --default-fs-mount-point to any OS but
        // macOS. The common commands follow the volume commands.
        volume.addChildren(commonNodes);
        // Reached both as the VOLUME start node and as the volume child of root.
        nodesByGroup.put(GroupType.VOLUME, volume);

        // Advanced settings subgroup
        final NamedNode advancedSettings = new CommandNode("advanced",
            new CommandNode("show", new OptionNode("--json-output")),
            new CommandNode("proxy"),
            new CommandNode("throttling",
                new OptionNode("--set-schedule"),
                new OptionNode("--set-default"),
                new OptionNode("--clear-schedule"),
                new OptionNode("--clear-default"),
                new OptionNode("--clear-all"),
                new OptionNode("--show")
            ),
            new ConditionalCommandNode("export-logs", client::isReady,
                new OptionNode("--path", new DynamicNode(CompletionType.FILE_SYSTEM)),
                new OptionNode("--from", new DynamicNode(CompletionType.DATE)),
                new OptionNode("--to", new DynamicNode(CompletionType.DATE))
            ),
            new CommandNode("set",
                new OptionNode("--system-memory", systemMemoryNode),
                new OptionNode("--data-parallel-threads", threadsNode),
                new OptionNode("--max-log-size", maxLogSizeNode),
                new ConditionalOptionNode("--max-metadata-size", client::isReady, maxDbSizeNode),
                new ConditionalOptionNode("--cache-encryption", client::isReady, yesNoNode),
                new ConditionalOptionNode("--data-prefetching", client::isReady, yesNoNode),
                new ConditionalOptionNode("--system-debug", client::isReady, yesNoNode),
                new ConditionalOptionNode("--s3-debug", client::isReady, yesNoNode),
                new OptionNode("--json-input", jsonInputNode),
                new OptionNode("--json-output")
            )
        );
        // Adding the common list here means that settings advanced login also matches when
        // starting from SETTINGS or ROOT, because this same node is nested inside settings below.
        advancedSettings.addChildren(commonNodes);
        // export-logs and several set options depend on client::isReady, which the supplier reads
        // only when called, not during construction.
        nodesByGroup.put(GroupType.ADVANCED, advancedSettings);

        // Cache subgroup
        final NamedNode cache = new CommandNode("cache",
            new CommandNode("list", new OptionNode("--json-output")),
            new CommandNode("show",
                new OptionNode("--url", new DynamicNode(CompletionType.CACHE)),
                new OptionNode("--json-output")
            ),
            new CommandNode("clean",
                new OptionNode("--url", new DynamicNode(CompletionType.CACHE))
            ),
            new CommandNode("create",
                new OptionNode("--json-input", jsonInputNode),
                new OptionNode("--json-output")
            ),
            new CommandNode("resize",
                new OptionNode("--url", new DynamicNode(CompletionType.CACHE)),
                new OptionNode("--size", cacheSizeNode),
                new OptionNode("--json-output")
            ),
            new CommandNode("remove",
                new OptionNode("--url", new DynamicNode(CompletionType.CACHE))
            ),
            new CommandNode("edit-smb",
                new OptionNode("--url", new DynamicNode(CompletionType.CACHE)),
                new OptionNode("--json-input", jsonInputNode),
                new OptionNode("--json-output")
            )
        );
        // The --url options use a CACHE dynamic value, so cache URLs come from the DynamicNode
        // rather than from this tree.
        cache.addChildren(commonNodes);
        // Reachable from ROOT as settings cache, from SETTINGS as cache, or directly as the CACHE
        // start node.
        nodesByGroup.put(GroupType.CACHE, cache);

        // File system subgroup
        final NamedNode fileSystem = new CommandNode("file-system",
            new CommandNode("show", new OptionNode("--json-output")),
            new CommandNode("enable"),
            new CommandNode("disable"),
            new CommandNode("set",
                new OptionNode("--mount-point", new DynamicNode(CompletionType.FILE_SYSTEM)),
                new ConditionalOptionNode("--allow-other-users", () -> Platform.IS_LINUX, yesNoNode),
                new OptionNode("--json-output")
            )
        );
        // --allow-other-users under set is tied to Platform.IS_LINUX. The common commands follow
        // the set command.
        fileSystem.addChildren(commonNodes);
        // Also nested inside settings below.
        nodesByGroup.put(GroupType.FILE_SYSTEM, fileSystem);

        // S3 API subgroup
        final NamedNode s3Api = new CommandNode("s3-api",
            new CommandNode("show", new OptionNode("--json-output")),
            new CommandNode("enable"),
            new CommandNode("disable"),
            new CommandNode("edit",
                new OptionNode("--json-input", jsonInputNode),
                new OptionNode("--json-output")
            )
        );
        // Its children are the four s3-api commands followed by the common list.
        s3Api.addChildren(commonNodes);
        // Also nested inside settings below.
        nodesByGroup.put(GroupType.S3_API, s3Api);

        // Settings group
        final NamedNode settings = new CommandNode("settings", cache, s3Api, fileSystem, advancedSettings);
        // settings has no commands of its own: its children are the four subgroup nodes followed
        // by the common commands. Because each subgroup already holds the common list, login
        // matches at any depth below settings.
        settings.addChildren(commonNodes);
        // Also the settings child of root, so ROOT and SETTINGS share this subtree.
        nodesByGroup.put(GroupType.SETTINGS, settings);

        // Certificates group
        final NamedNode certificates = new CommandNode("certificates",
            new CommandNode("list", new OptionNode("--json-output")),
            new CommandNode("create",
                new OptionNode("--path", new DynamicNode(CompletionType.FILE_SYSTEM)),
                new OptionNode("--name", certificateNameNode),
                new OptionNode("--json-output")
            ),
            new CommandNode("remove",
                new OptionNode("--name", new DynamicNode(CompletionType.CERTIFICATE))
            )
        );
        // remove completes existing certificate names through a CERTIFICATE dynamic value, while
        // create only shows a name hint.
        certificates.addChildren(commonNodes);
        // The same node becomes the last named child of on-prem.
        nodesByGroup.put(GroupType.CERTIFICATES, certificates);

        // On premise group
        final NamedNode onPrem = new CommandNode("on-prem",
            new CommandNode("list"),
            new CommandNode("show", new OptionNode("--name", new DynamicNode(CompletionType.ON_PREM)), new OptionNode("--json-output")),
            new CommandNode("usage", new OptionNode("--name", new DynamicNode(CompletionType.ON_PREM))),
            new CommandNode("edit",
                new OptionNode("--name", new DynamicNode(CompletionType.ON_PREM)),
                new OptionNode("--json-input", jsonInputNode),
                new OptionNode("--json-output")
            ),
            certificates);
        // certificates is nested before the common list, so on-prem certificates list resolves
        // through this node.
        onPrem.addChildren(commonNodes);
        // Reachable from ROOT as on-prem and as the ON_PREM start node.
        nodesByGroup.put(GroupType.ON_PREM, onPrem);

        // Job sources subgroup
        final NamedNode jobSources = new CommandNode("job-sources",
            new CommandNode("list",
                new OptionNode("--json-output")
            ),
            new CommandNode("show",
                new OptionNode("--name", new DynamicNode(CompletionType.SOURCE)),
                new OptionNode("--json-output")
            ),
            new CommandNode("create",
                new OptionNode("--json-input", jsonInputNode),
                new OptionNode("--json-output")
            ),
            new CommandNode("edit",
                new OptionNode("--name", new DynamicNode(CompletionType.SOURCE)),
                new OptionNode("--json-input", jsonInputNode),
                new OptionNode("--json-output")
            ),
            new CommandNode("remove",
                new OptionNode("--name", new DynamicNode(CompletionType.SOURCE))
            )
        );
        // This node is nested as the last named child of data-synchronizer below.
        jobSources.addChildren(commonNodes);
        // Registered under SOURCES, so it can be the start node without the data-synchronizer
        // prefix.
        nodesByGroup.put(GroupType.SOURCES, jobSources);

        // Data sync group
        final NamedNode dataSync = new CommandNode("data-synchronizer", new CommandNode("list", new OptionNode("--json-output")),
            new CommandNode("progress",
                new OptionNode("--name", new DynamicNode(CompletionType.JOB)),
                new OptionNode("--json-output")
            ),
            new CommandNode("show",
                new OptionNode("--name", new DynamicNode(CompletionType.JOB)),
                new OptionNode("--json-output")
            ),
            new CommandNode("history",
                new OptionNode("--name", new DynamicNode(CompletionType.JOB)),
                new OptionNode("--not-before", new DynamicNode(CompletionType.DATE_TIME)),
                new OptionNode("--not-after", new DynamicNode(CompletionType.DATE_TIME)),
                new OptionNode("--job-run-result", resultNode),
                new OptionNode("--report-id", reportIdNode),
                new OptionNode("--success-log"),
                new OptionNode("--error-log"),
                new OptionNode("--json-output")
            ),
            new CommandNode("create",
                new OptionNode("--json-input", jsonInputNode),
                new OptionNode("--json-output")
            ),
            new CommandNode("edit",
                new OptionNode("--name", new DynamicNode(CompletionType.JOB)),
                new OptionNode("--json-input", jsonInputNode),
                new OptionNode("--json-output")
            ),
            new CommandNode("run",
                new OptionNode("--name", new DynamicNode(CompletionType.JOB))
            ),
            new CommandNode("abort",
                new OptionNode("--name", new DynamicNode(CompletionType.JOB))
            ),
            new CommandNode("run-reconciliation",
                new OptionNode("--name", new DynamicNode(CompletionType.JOB_ACTIVE))
            ),
            new CommandNode("abort-reconciliation",
                new OptionNode("--name", new DynamicNode(CompletionType.JOB_ACTIVE))
            ),
            new CommandNode("remove",
                new OptionNode("--name", new DynamicNode(CompletionType.JOB))
            ),
            jobSources
        );
        // run-reconciliation and abort-reconciliation complete from JOB_ACTIVE, while the other
        // job commands use JOB. jobSources precedes the common list.
        dataSync.addChildren(commonNodes);
        // Reachable from ROOT as data-synchronizer and as the DATA_SYNC start node.
        nodesByGroup.put(GroupType.DATA_SYNC, dataSync);

        // Versioning group
        final NamedNode versioning = new CommandNode("versioning",
            new CommandNode("show",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--json-output")
            ),
            new CommandNode("set",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--version", versionIdNode),
                new OptionNode("--json-output")
            ),
            new CommandNode("delete-trash-versions",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--versions", true, versionIdNode),
                new OptionNode("--recovery-code")
            ),
            new CommandNode("trash-versions",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--versions", true, versionIdNode)
            ),
            new CommandNode("delete-all-trash-versions",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--recovery-code")
            ),
            new CommandNode("history",
                new OptionNode("--action-id"),
                new OptionNode("--json-output")
            ),
            new CommandNode("progress",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--json-output")
            ),
            new CommandNode("abort",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--delete-all-trash-versions")
            )
        );
        // The --versions options here are built with the extra true argument and take
        // versionIdNode, a help node, as their value child.
        versioning.addChildren(commonNodes);
        // This object also becomes a child of browse-data below.
        nodesByGroup.put(GroupType.VERSIONING, versioning);

        // Immutability group
        final NamedNode immutability = new CommandNode("immutability",
            new CommandNode("show",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--json-output")
            ),
            new CommandNode("edit",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--json-input", jsonInputNode),
                new OptionNode("--json-output"),
                new OptionNode("--recovery-code")
            ),
            new CommandNode("remove",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--recovery-code")
            )
        );
        // Every path option completes from the OBJECT dynamic value.
        immutability.addChildren(commonNodes);
        // This object also becomes a child of browse-data below.
        nodesByGroup.put(GroupType.IMMUTABILITY, immutability);

        // Browse data group
        final NamedNode browseData = new CommandNode("browse-data",
            new CommandNode("list",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--backwards"),
                new OptionNode("--max-elements", maxObjectsNode),
                new OptionNode("--marker", markerNode),
                new OptionNode("--prefix", prefixNode),
                new OptionNode("--cache"),
                new OptionNode("--cached"),
                new OptionNode("--not-cached"),
                new OptionNode("--uploading"),
                new OptionNode("--uploadEnqueued"),
                new OptionNode("--downloading"),
                new OptionNode("--downloadEnqueued"),
                new OptionNode("--undone"),
                new OptionNode("--in-progress"),
                new OptionNode("--complete"),
                new OptionNode("--immutable"),
                new OptionNode("--immutable-by-action"),
                new OptionNode("--immutable-by-policy"),
                new OptionNode("--immutable-by-s3-lock"),
                new OptionNode("--json-output")
            ),
            new CommandNode("show",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--json-output")
            ),
            new CommandNode("rehydrate",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT))
            ),
            new CommandNode("download",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT))
            ),
            new CommandNode("delete",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT))
            ),
            new CommandNode("progress",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--download"),
                new OptionNode("--rehydrate"),
                new OptionNode("--delete"),
                new OptionNode("--json-output")
            ),
            new CommandNode("history",
                new OptionNode("--action-id", new DynamicNode(CompletionType.ACTION_ID)),
                new OptionNode("--download"),
                new OptionNode("--rehydrate"),
                new OptionNode("--delete"),
                new OptionNode("--error-log"),
                new OptionNode("--json-output")
            ),
            new CommandNode("abort",
                new OptionNode("--path", new DynamicNode(CompletionType.OBJECT)),
                new OptionNode("--download"),
                new OptionNode("--delete")
            ),
            versioning,
            immutability
        );
        // browse-data's children are its own commands, then versioning and immutability, then the
        // common list, so browse-data versioning show resolves through the nested node.
        browseData.addChildren(commonNodes);
        // Reachable from ROOT as browse-data and as the BROWSE_DATA start node.
        nodesByGroup.put(GroupType.BROWSE_DATA, browseData);

        // Trash group
        final NamedNode trash = new CommandNode("trash",
            new CommandNode("list",
                new OptionNode("--path", new DynamicNode(CompletionType.TRASH)),
                new OptionNode("--backwards"),
                new OptionNode("--max-elements", maxObjectsNode),
                new OptionNode("--marker", markerNode),
                new OptionNode("--prefix", prefixNode),
                new OptionNode("--not-deleted-before", new DynamicNode(CompletionType.DATE_TIME)),
                new OptionNode("--not-deleted-after", new DynamicNode(CompletionType.DATE_TIME)),
                new OptionNode("--immutable"),
                new OptionNode("--immutable-by-action"),
                new OptionNode("--immutable-by-policy"),
                new OptionNode("--immutable-by-s3-lock"),
                new OptionNode("--json-output"),
                new OptionNode("--ids", idsNode),
                new OptionNode("--id-page", pageNode)
            ),
            new CommandNode("restore",
                new OptionNode("--paths", true, new DynamicNode(CompletionType.TRASH)),
                new OptionNode("--not-deleted-before", new DynamicNode(CompletionType.DATE_TIME)),
                new OptionNode("--not-deleted-after", new DynamicNode(CompletionType.DATE_TIME)),
                new OptionNode("--merge-folders", yesNoNode),
                new OptionNode("--json-output"),
                new OptionNode("--ids", idsNode),
                new OptionNode("--id-page", pageNode)
            ),
            new CommandNode("delete",
                new OptionNode("--paths", true, new DynamicNode(CompletionType.TRASH)),
                new OptionNode("--recovery-code"),
                new OptionNode("--json-output"),
                new OptionNode("--ids", idsNode),
                new OptionNode("--id-page", pageNode)
            ),
            new CommandNode("progress",
                new OptionNode("--path", new DynamicNode(CompletionType.TRASH)),
                new OptionNode("--json-output")
            ),
            new CommandNode("history",
                new OptionNode("--action-id", new DynamicNode(CompletionType.TRASH_ACTION_ID)),
                new OptionNode("--error-log"),
                new OptionNode("--json-output")
            )
        );
        // restore and delete take --paths with the extra true argument and a TRASH dynamic value,
        // so complete can append the command's other options to those --paths nodes.
        trash.addChildren(commonNodes);
        // Reachable from ROOT as trash and as the TRASH start node.
        nodesByGroup.put(GroupType.TRASH, trash);

        // Analytics group
        final NamedNode analytics = new CommandNode("analytics",
            new CommandNode("show",
                new OptionNode("--cache"),
                new OptionNode("--volume"),
                new OptionNode("--json-output")
            )
        );
        // analytics show has only flag options, so after one of them completion returns to show
        // and offers the rest.
        analytics.addChildren(commonNodes);
        // Reachable from ROOT as analytics and as the ANALYTICS start node.
        nodesByGroup.put(GroupType.ANALYTICS, analytics);

        // Rollback group
        final NamedNode rollback = new CommandNode("rollback",
            new CommandNode("apply",
                new OptionNode("--volume", new DynamicNode(CompletionType.VOLUME)),
                new OptionNode("--date", new DynamicNode(CompletionType.DATE_TIME)),
                new OptionNode("--recovery-code")
            ),
            new CommandNode("show",
                new OptionNode("--rollback-id", new DynamicNode(CompletionType.ROLLBACK)),
                new OptionNode("--json-output")
            ),
            new CommandNode("list",
                new OptionNode("--json-output")
            )
        );
        // rollback show completes identifiers from the ROLLBACK dynamic value.
        rollback.addChildren(commonNodes);
        // Reachable from ROOT as rollback and as the ROLLBACK start node.
        nodesByGroup.put(GroupType.ROLLBACK, rollback);

        // Root group
        final CommandNode root = new CommandNode("",
            new CommandNode("login", new OptionNode("--recovery-code")),
            new CommandNode("logout"),
            new ConditionalCommandNode("lock-session", client::isReady),
            new ConditionalCommandNode("unlock-session", () -> client.isVersionKnown() && client.isUpdatePending()),
            new ConditionalCommandNode("restart", client::isInitialized, new OptionNode("--force")),
            new CommandNode("stop", new OptionNode("--force")),
            new CommandNode("session", new OptionNode("--json-output")),
            new CommandNode("quit"),
            new CommandNode("exit"),
            new CommandNode("help"),
            appVersion,
            volume,
            settings,
            browseData,
            trash,
            analytics,
            dataSync,
            rollback,
            onPrem
        );

        // Root repeats the session commands as fresh nodes rather than using commonNodes. It lists
        // the real group nodes in place of the bare group commands, so a group word such as trash
        // leads into that group's subtree. Root gets no addChildren call.
        nodesByGroup.put(GroupType.ROOT, root);
    }

    /**
     * Returns the group whose node complete currently starts from.
     */
    public GroupType getGroup() {
        return this.group;
    }

    /**
     * Changes the start node for later complete calls. Children appended by earlier calls stay in
     * the trees whatever the group.
     */
    public void setGroup(GroupType group) {
        this.group = group;
    }

    /**
     * Returns the child of node selected by the typed word, or null if node is null or nothing
     * matches. Command and option children match on an exact, case-sensitive name. A dynamic or
     * help child matches any word, and the scan stops at the first such child, so child order
     * decides the result. For children [DynamicNode, --json-output], the word --json-output yields
     * the DynamicNode.
     */
    private Node findChild(Node node, String value) {
        // Lets callers pass the result of a failed lookup straight back in without checking it.
        if (node== null) {
            return null;
        }
        // Children are tried in the order getChildren returns them.
        for (Node c : node.getChildren()) {
            switch (c.getType()) {
                // Any child whose type is not listed in this switch is passed over.
                case COMMAND_NODE, OPTION_NODE -> {
                    // A partial word such as --na, or a different case, does not match the option
                    // --name.
                    if (((NamedNode)c).getName().equals(value)) {
                        return c;
                    }
                }
                // The match ignores value, so a word typed as an option name still lands on the
                // value node when this child comes first.
                case DYNAMIC_NODE, HELP_NODE -> {
                    return c;
                }
            }
        }
        // Null here lets the caller retry the word on the owning command or stop completion.
        return null;
    }

    /**
     * Fills candidates for the word at line.wordIndex(). Every earlier word is matched in turn,
     * starting from the current group's node. Example: in ROOT, 'volume show --name vol1
     * --json-output ' walks root, volume, show, --name and its value node, then finds
     * --json-output back on show. At the cursor it returns to show and offers its options except
     * --name and --json-output.
     */
    @Override
    public void complete(LineReader reader, ParsedLine line, List<Candidate> candidates) {

        // Null only if the current group has no tree in the table.
        Node node = nodesByGroup.get(group);
        // Pending required option whose values may still follow. It is set while the word after
        // such an option is handled and cleared when another option is matched.
        OptionNode firstRequiredOpt = null;
        // Option names already typed, so they are not offered again. The same name can be added
        // more than once per word, and the set keeps one copy.
        Set<String> existingOptions = new HashSet<>();

        // The command whose options the walk is in. Option words and words after a value are also
        // looked up here, so the options of one command can come in any order.
        NamedNode lastNamedCmdNode = null;

        // Match command/option path up to last word
        for (int i = 0; i < line.wordIndex(); i++) {
            // Only words before the cursor are walked. The cursor word itself is matched only by
            // the candidates.
            var word = line.words().get(i);
            // Looked up from the node before it advances, only to learn whether this word is a
            // dynamic value. The same lookup is repeated below to advance.
            var child = findChild(node, word);
            // Remember the last node with command scope
            if (node != null && node.getType() == NodeType.COMMAND_NODE) {
                // Recorded before advancing, so it is the command that owns the word being
                // matched. When processing --name in 'volume show --name', it records show.
                lastNamedCmdNode = (NamedNode) node;
            }

            // Before moving to the new node store and handle existing options list
            if (node != null && node.getType() == NodeType.OPTION_NODE) {
                // node is the option matched by the previous word, so the current word is that
                // option's value.
                NamedNode opt = (NamedNode)node;
                existingOptions.add(opt.getName());
                // Remember the option if it is a required one
                if (opt instanceof OptionNode optionNode) {
                    // Only an option reporting isRequired becomes the pending option. The last
                    // such option seen wins until another option resets it.
                    if (optionNode.isRequired()) {
                        // There is the required option
                        firstRequiredOpt = optionNode;
                    }
                }
            }

            // child is the node this value word selects under the option. The append below runs
            // only when that node is a DynamicNode.
            if (child instanceof DynamicNode) {
                // After a dynamic value the required option also offers the command's other options
                if (firstRequiredOpt != null && lastNamedCmdNode != null) {
                    // Copies the command's children minus the required option and minus those it
                    // already holds, and appends them to that option's children. After the
                    // option's first value, the command's other
                    // options then complete alongside further values. The append goes into the
                    // tree itself and stays after this call.
                    List<Node> children = new ArrayList<Node>(lastNamedCmdNode.getChildren());
                    // Keeps the option from becoming its own child.
                    children.remove(firstRequiredOpt);
                    // Children the option already holds are excluded, so repeated completions on
                    // the same line do not append the same nodes twice.
                    children.removeAll(firstRequiredOpt.getChildren());
                    // Option nodes are shared between ROOT and their group's tree, so the appended
                    // children show up from both start points.
                    firstRequiredOpt.getChildren().addAll(children);
                }
            }
            // Advances to the matched child. The result is null if the word fits nothing under the
            // current node.
            node = findChild(node, word);
            // Also store option name
            if (node != null && node.getType() == NodeType.OPTION_NODE) {
                // Records an option matched directly from the current node, such as --name under
                // show.
                existingOptions.add(((NamedNode) node).getName());
            }
            
            // When the current node has no match, as when another option follows a value node, the
            // word is retried on the owning command. After '--name vol1', the word --json-output
            // is found on show.
            if (node == null && lastNamedCmdNode != null) {
                // Options continue
                node = findChild(lastNamedCmdNode, word);
            }
            // Reached whether the option came from the current node or from the command. A newly
            // matched option ends the pending option's list of values.
            if (node != null && node.getType() == NodeType.OPTION_NODE && firstRequiredOpt != null) {
                // Another option follows, remember its name and reset the required option
                existingOptions.add(((NamedNode) node).getName());
                // Later words are then matched as that new option's value, not as extra values.
                firstRequiredOpt = null;
            }
            // With no pending required option, an unmatched word means the line has left the tree,
            // such as foo at ROOT, and nothing is offered. With one pending, extra values are
            // accepted and the walk goes on with node null.
            if (firstRequiredOpt == null && node == null) {
                // No available completions for the node
                return;
            }
        }

        // A node with no children, such as the flag option --json-output, offers nothing itself,
        // so completion falls back to the owning command and lists its remaining options.
        if (node != null && node.getChildren().isEmpty() && lastNamedCmdNode != null) {
            // Options continue
            node = lastNamedCmdNode;
        }

        // A pending required option takes priority over node, which may be null after extra
        // values. For 'trash restore --paths a b ', --paths is still pending, and its children
        // (the value node plus the command options appended above) are completed.
        boolean requiredOptionComplete = firstRequiredOpt != null;
        // Complete from the pending required option if any, otherwise from the current node
        for (var n : (requiredOptionComplete ? firstRequiredOpt : node).getChildren()) {
            // Options already typed are skipped by name. Commands, value nodes and help nodes are
            // always passed on.
            if (n.getType() == NodeType.OPTION_NODE && existingOptions.contains((((NamedNode)n).getName()))) {
                // Skip existing options
                continue;
            }
            // Each child adds its own candidates for the cursor word. The full word list is passed
            // only when a required option is pending, and an empty list otherwise.
            n.complete(this, candidates, line.words().get(line.wordIndex()), requiredOptionComplete ? line.words() : List.of());
        }
    }
}
